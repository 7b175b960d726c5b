/*
 * Computes smoothed image derivatives with a separable Gaussian of width dev. calculate builds a
 * smoothing kernel and a derivative kernel, blurs the pixels across one axis, then differentiates
 * along the other to give x and y gradients and their magnitude. Results live in fields: each
 * getter returns null before the first calculate and the latest arrays after it. Pixels within
 * kernel reach of the border stay zero.
 */
import ij.process.ImageProcessor;

public class GradientCalculate  {

private 	double dev;
private 	double[] arr_x;
private  	double[] arr_y;
private 	double[] mag;


public GradientCalculate(double value){
		dev=value;

}

public void calculate(ImageProcessor i){
	byte[] pixels=(byte[]) i.convertToByte(true).getPixels();

	
	double[] firstGaussian=new double[20];
	double[] secondGaussian=new double[20];
	
	int height=i.getHeight();
	int width=i.getWidth();
	
	int size_image=height*width;

	//calculate the convolution mask
	int dim_mask;
	// Taps are added while the sample exceeds 0.005, with at least two taps. For dev=1 the samples
	// at 0..3 pass and exp(-8) at 4 fails, so dim_mask ends at 4; for dev=2 it ends at 7.
	for(dim_mask=0;dim_mask<20;dim_mask++){
		double x=gaussian(dim_mask,dev);
		if (x>0.005 || dim_mask<2)
		{
			double left=gaussian(dim_mask-0.5,dev);
			double right=gaussian(dim_mask+0.5,dev);
			// Each smoothing tap averages the Gaussian at x-0.5, x and x+0.5, scaled by
			// 2*pi*dev^2; the derivative tap is the rise across that unit step.
			firstGaussian[dim_mask]=(x+left+right)/3;
			firstGaussian[dim_mask]/=6.283185*dev*dev;
			secondGaussian[dim_mask]=right-left;
		}
		else break;
	}


	float[] temp_x = new float[size_image];
	float[] temp_y = new float[size_image];

	// Work stays dim_mask-1 pixels from each edge, so no tap reads outside the array.
	int limit1 = width-(dim_mask-1),  limit2 = width*(dim_mask-1);
	int limit3 = width*(height-(dim_mask-1));



	//perform vertical and horizontal smoothing
	for (int base=limit2; base<limit3; base+=width) {
		for (int x=dim_mask-1; x<limit1; x++) {
			int offset = base+x;
			
			double tmpX = pixels[offset]*firstGaussian[0],
			tmpY=tmpX;
			
			for (int xTerm=1, left2=offset-width, right2=offset+width;xTerm<dim_mask;xTerm++,left2-=width,right2+=width) {
				tmpX += firstGaussian[xTerm]*(pixels[left2]+pixels[right2]);
				tmpY += firstGaussian[xTerm]*(pixels[offset-xTerm]+pixels[offset+xTerm]);
			}
			temp_x[offset] = (float)tmpX;
			temp_y[offset] = (float)tmpY;
		}
	}

	//perform horizontal differentiation
	double[] grad_x=new double[size_image];
    
    for(int offset=dim_mask-1; offset<limit1; offset++){
    	for(int y=limit2; y<limit3; y+=width) {
    		double sum = 0;
    		for (int i3=y+offset,xTerm=1; xTerm<dim_mask; xTerm++) {
				sum += secondGaussian[xTerm]*(temp_x[i3-xTerm]-temp_x[i3+xTerm]);
			}
    		grad_x[y+offset] = sum;
    	}
	}
	this.arr_x=grad_x;

	//perform vertical differentiation
	double[] grad_y=new double[size_image];
	for(int x=dim_mask;x<width-dim_mask;x++){
	    for(int offset=limit2;offset<limit3;offset+=width) {
    		double sum = 0;
    		for (int i3=x+offset,j=1,xTerm=width; j<dim_mask; xTerm+=width,j++) {
				sum += secondGaussian[j]*(temp_y[i3-xTerm]-temp_y[i3+xTerm]);
			}
    		grad_y[x+offset] = sum;
    	}
	}

	this.arr_y=grad_y;
	
	//complete magnitude gradient
	double[] magXY = new double[i.getHeight()*i.getWidth()];
	for(int x=0;x<i.getHeight()*i.getWidth();x++){
		double grad=Math.sqrt(grad_x[x]*grad_x[x]+grad_y[x]*grad_y[x]);
		magXY[x]=grad;
	}

	this.mag=magXY;



}
private double gaussian(double x,double dev){
	return  Math.exp(-(x)*(x)/(2*dev*dev));
}

public double[]getDerivative_x(){
	return arr_x;
}
public double[]getDerivative_xy(){
	return mag;
}
public double[] getDerivative_y(){
	return arr_y;
}
}
