/*
 * Reduces speckle in an ImageJ image by iterated speckle-reducing anisotropic diffusion. filtered
 * copies the processor's pixels into a double array, runs calculate iter_number times with each
 * pass feeding the next, and scales the result into a new 8-bit image. Each calculate pass first
 * derives, for every pixel, a diffusion coefficient from its gradient and Laplacian relative to
 * its brightness. It then shifts each pixel by dt/4 times a coefficient-weighted sum of its four
 * neighbor differences.
 */
import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class FilterSRAD {
	private ImageProcessor ip;
	/**
	 * These hold the parameters of the last filtered call, and calculate receives the same values
	 * as arguments.
	 */
	private int iter_number;
	private double dt;
	private double q0;
	
	public FilterSRAD(ImagePlus imp){
		this.ip=imp.getProcessor();
	}

	/**
	 * Needs at least two rows, because the first-row branch reads k+COLS. Both passes fill a 3x3
	 * neighbor array laid out row-major (1 up, 3 left, 4 center, 5 right, 7 down). A neighbor
	 * outside the image is replaced by the center, so differences across the border are zero.
	 */
	private double[] calculate(double[]imagePixelsIn,int rows, int cols,double dt,double q0){
		int size=rows*cols;
		double[] imagePixelsNeighbors = new double[9];
		int ROWS = rows;
		int COLS = cols;
		int SIZE = ROWS*COLS;
		double[] c = new double[SIZE];
		double[] div = new double[SIZE];
		double[] dS = new double[SIZE];
		double[] dE = new double[SIZE];
		double[] dN = new double[SIZE];
		double[] dW = new double[SIZE];
		double[] L = new double[SIZE];
		// prc keeps the divisions by pixel intensity finite when a pixel is 0.
		double prc = 0.0001;
		
		for(int row=0; row<ROWS; row++){
			for(int col=0; col<COLS; col++){
				int k = row*COLS+col;
				if (row == 0){//first row
					imagePixelsNeighbors[1] = imagePixelsIn[k];//up
					imagePixelsNeighbors[4] = imagePixelsIn[k];
					imagePixelsNeighbors[7] = imagePixelsIn[k+COLS];//down
					if (col == 0){//first column
						imagePixelsNeighbors[3] = imagePixelsIn[k];//left
						imagePixelsNeighbors[5] = imagePixelsIn[k+1];//right
					} else if (col == COLS-1){//last column
						imagePixelsNeighbors[3] = imagePixelsIn[k-1];//left
						imagePixelsNeighbors[5] = imagePixelsIn[k];//right
					} else{
						imagePixelsNeighbors[3] = imagePixelsIn[k-1];//left
						imagePixelsNeighbors[5] = imagePixelsIn[k+1];//right
					}  
				} else if (row == ROWS-1){//last row
					imagePixelsNeighbors[1] = imagePixelsIn[k-COLS];
					imagePixelsNeighbors[4] = imagePixelsIn[k];
					imagePixelsNeighbors[7] = imagePixelsIn[k];
					if (col == 0){//first column
						imagePixelsNeighbors[3] = imagePixelsIn[k];//left
						imagePixelsNeighbors[5] = imagePixelsIn[k+1];//right
					} else if (col == COLS-1){//last column
						imagePixelsNeighbors[3] = imagePixelsIn[k-1];//left
						imagePixelsNeighbors[5] = imagePixelsIn[k];//right
					} else {
					    imagePixelsNeighbors[3] = imagePixelsIn[k-1];//left
						imagePixelsNeighbors[5] = imagePixelsIn[k+1];//right
					} 
				}else if(col == 0 &row!=0&row!=ROWS-1){//first column
					imagePixelsNeighbors[1] = imagePixelsIn[k-COLS];//up
					imagePixelsNeighbors[3] = imagePixelsIn[k];//left
					imagePixelsNeighbors[4] = imagePixelsIn[k];//center
					imagePixelsNeighbors[5] = imagePixelsIn[k+1];//right
					imagePixelsNeighbors[7] = imagePixelsIn[k+COLS];//down
				}else if(col == COLS-1 & row!= ROWS-1&row!= 0){//last column
					imagePixelsNeighbors[1] = imagePixelsIn[k-COLS];//up
					imagePixelsNeighbors[3] = imagePixelsIn[k-1];//left
					imagePixelsNeighbors[4] = imagePixelsIn[k];//center
					imagePixelsNeighbors[5] = imagePixelsIn[k];//right
					imagePixelsNeighbors[7] = imagePixelsIn[k+COLS];//down
				} else {
				    imagePixelsNeighbors[1] = imagePixelsIn[k-COLS];//up
					imagePixelsNeighbors[3] = imagePixelsIn[k-1];//left
					imagePixelsNeighbors[4] = imagePixelsIn[k];//center
					imagePixelsNeighbors[5] = imagePixelsIn[k+1];//right
					imagePixelsNeighbors[7] = imagePixelsIn[k+COLS];//down
				}
				// dN and dW are differences from the north and west neighbors, dS and dE
				// differences to the south and east ones, and L is the five-point Laplacian.
				dN[k] = imagePixelsNeighbors[4]-imagePixelsNeighbors[4-3];
				dS[k] = imagePixelsNeighbors[4+3]-imagePixelsNeighbors[4];
				dE[k] = imagePixelsNeighbors[4+1]-imagePixelsNeighbors[4];
				dW[k] = imagePixelsNeighbors[4]-imagePixelsNeighbors[4-1];
				L[k] = imagePixelsNeighbors[4+3]+imagePixelsNeighbors[4-3]+imagePixelsNeighbors[4+1]+imagePixelsNeighbors[4-1]-4*imagePixelsNeighbors[4];
			
				
				// q measures speckle from the gradient magnitude and the Laplacian, both divided
				// by the pixel value. c is 1 when q equals q0, falls as q grows and exceeds 1
				// below q0. Example: q0 0.1 and q≈0.1414 give (0.02-0.01)/(0.01*1.01)≈0.990, so
				// c≈0.50.
				double q = calculateq(Math.sqrt(dS[k]*dS[k]+dE[k]*dE[k]+(dN[k]*dN[k]+dW[k]*dW[k]))/(imagePixelsNeighbors[4]+prc), L[k]/(imagePixelsNeighbors[4]+prc));
				c[k] = 1/(1+(q*q-q0*q0)/(q0*q0*(1+q0*q0)));
			}//end col
		}//end rows	
		// This pass starts only after every c is known, because div reads the coefficients of the
		// south and east neighbors.
		double[] imagePixelsNeighborsC = new double[9];
		for(int row=0; row<ROWS; row++){
			for(int col=0; col<COLS; col++){
				int k = row*COLS+col;
				if (row == 0){//first row
					imagePixelsNeighborsC[1] = c[k];//up
					imagePixelsNeighborsC[4] = c[k];
					imagePixelsNeighborsC[7] = c[k+COLS];//down
					imagePixelsNeighbors[1] = imagePixelsIn[k];//up
					imagePixelsNeighbors[4] = imagePixelsIn[k];
					imagePixelsNeighbors[7] = imagePixelsIn[k+COLS];//down
					if (col == 0){//first column
						imagePixelsNeighborsC[3] = c[k];//left
						imagePixelsNeighborsC[5] = c[k+1];//right
						imagePixelsNeighbors[3] = imagePixelsIn[k];//left
						imagePixelsNeighbors[5] = imagePixelsIn[k+1];//right
					} else if (col == COLS-1){//last column
						imagePixelsNeighborsC[3] = c[k-1];//left
						imagePixelsNeighborsC[5] = c[k];//right
						imagePixelsNeighbors[3] = imagePixelsIn[k-1];//left
						imagePixelsNeighbors[5] = imagePixelsIn[k];//right
					} else {
					    imagePixelsNeighborsC[3] = c[k-1];//left
						imagePixelsNeighborsC[5] = c[k+1];//right
						imagePixelsNeighbors[3] = imagePixelsIn[k-1];//left
						imagePixelsNeighbors[5] = imagePixelsIn[k+1];//right
					}  
				} else if (row == ROWS-1){//last row
					imagePixelsNeighborsC[1] = c[k-COLS];
					imagePixelsNeighborsC[4] = c[k];
					imagePixelsNeighborsC[7] = c[k];
					imagePixelsNeighbors[1] = imagePixelsIn[k-COLS];
					imagePixelsNeighbors[4] = imagePixelsIn[k];
					imagePixelsNeighbors[7] = imagePixelsIn[k];
					if (col == 0){//first column
						imagePixelsNeighborsC[3] = c[k];//left
						imagePixelsNeighborsC[5] = c[k+1];//right
						imagePixelsNeighbors[3] = imagePixelsIn[k];//left
						imagePixelsNeighbors[5] = imagePixelsIn[k+1];//right
					} else if (col == COLS-1){//last column
						imagePixelsNeighborsC[3] = c[k-1];//left
						imagePixelsNeighborsC[5] = c[k];//right
						imagePixelsNeighbors[3] = imagePixelsIn[k-1];//left
						imagePixelsNeighbors[5] = imagePixelsIn[k];//right
					} else {
					    imagePixelsNeighborsC[3] = c[k-1];//left
						imagePixelsNeighborsC[5] = c[k+1];//right
						imagePixelsNeighbors[3] = imagePixelsIn[k-1];//left
						imagePixelsNeighbors[5] = imagePixelsIn[k+1];//right
					} 
				}else if(col == 0 & row!=0 & row!=ROWS-1){//first column
					imagePixelsNeighborsC[1] = c[k-COLS];//up
					imagePixelsNeighborsC[3] = c[k];//left
					imagePixelsNeighborsC[4] = c[k];//center
					imagePixelsNeighborsC[5] = c[k+1];//right
					imagePixelsNeighborsC[7] = c[k+COLS];//down
					imagePixelsNeighbors[1] = imagePixelsIn[k-COLS];//up
					imagePixelsNeighbors[3] = imagePixelsIn[k];//left
					imagePixelsNeighbors[4] = imagePixelsIn[k];//center
					imagePixelsNeighbors[5] = imagePixelsIn[k+1];//right
					imagePixelsNeighbors[7] = imagePixelsIn[k+COLS];//down
				}else if(col == COLS-1 & row!= ROWS-1& row!= 0){//last column
					imagePixelsNeighborsC[1] = c[k-COLS];//up
					imagePixelsNeighborsC[3] = c[k-1];//left
					imagePixelsNeighborsC[4] = c[k];//center
					imagePixelsNeighborsC[5] = c[k];//right
					imagePixelsNeighborsC[7] = c[k+COLS];//down
					imagePixelsNeighbors[1] = imagePixelsIn[k-COLS];//up
					imagePixelsNeighbors[3] = imagePixelsIn[k-1];//left
					imagePixelsNeighbors[4] = imagePixelsIn[k];//center
					imagePixelsNeighbors[5] = imagePixelsIn[k];//right
					imagePixelsNeighbors[7] = imagePixelsIn[k+COLS];//down
				} else {
				    imagePixelsNeighborsC[1] = c[k-COLS];//up
					imagePixelsNeighborsC[3] = c[k-1];//left
					imagePixelsNeighborsC[4] = c[k];//center
					imagePixelsNeighborsC[5] = c[k+1];//right
					imagePixelsNeighborsC[7] = c[k+COLS];//down
					imagePixelsNeighbors[1] = imagePixelsIn[k-COLS];//up
					imagePixelsNeighbors[3] = imagePixelsIn[k-1];//left
					imagePixelsNeighbors[4] = imagePixelsIn[k];//center
					imagePixelsNeighbors[5] = imagePixelsIn[k+1];//right
					imagePixelsNeighbors[7] = imagePixelsIn[k+COLS];//down
				}
				// The south and east terms use the neighbor's coefficient, and the north and west
				// terms use the pixel's own. At the border the replicated center makes the
				// matching difference vanish.
				div[k] = imagePixelsNeighborsC[4+3]*(imagePixelsNeighbors[4+3]-imagePixelsNeighbors[4]) +
				    imagePixelsNeighborsC[4]*(imagePixelsNeighbors[4-3]-imagePixelsNeighbors[4]) +
				    imagePixelsNeighborsC[4+1]*(imagePixelsNeighbors[5]-imagePixelsNeighbors[4]) +
				    imagePixelsNeighborsC[4]*(imagePixelsNeighbors[3]-imagePixelsNeighbors[4]);
			}
		}
		// The output goes to a new array, so every pixel in the pass reads unchanged inputs.
		// Example: dt 0.05 and div 8 raise a pixel by 0.05/4*8 = 0.1.
		double[] imagePixelsOut = new double[size];
	    for(int i=0;i<size;i++){
			imagePixelsOut[i] = imagePixelsIn[i]+dt/4.0*div[i];
		}
		return imagePixelsOut;
	}//end calculate
	
	 /**
	  * Example: dG 0.2 and lapl 0 give sqrt(0.04/2)≈0.1414. A nonzero Laplacian subtracts lapl²/16
	  * from the numerator and rescales by (1+lapl/4)².
	  */
	 private double calculateq( double dG, double lapl)
	    {
	        return Math.sqrt((  ( ( dG * dG / 2.0 ) - ( (lapl*lapl) / 16.0 ) ) )/ (  (  ( 1.0 + ( lapl/4 ))) * ( 1.0 + ( lapl/4 ) )  ) );
	    }

	
	/**
	 * Copies rows*cols floats into a new array, so the iterations never write into the processor's
	 * own pixels.
	 */
	private double[] convertToDouble(float[]a,int rows, int cols){
		double doubleArray[]= new double[rows*cols];
		
		for(int i=0;i<rows*cols;i++){
			doubleArray[i]=a[i];
		}
		return doubleArray;
	}
	public ImagePlus filtered(int iter_number, double dt, double q0){
		this.iter_number=iter_number;
		this.dt=dt;
		this.q0=q0;
		// convertToFloat lets the filter take byte, short, float or color processors alike.
		float[]pixels=(float[])this.ip.convertToFloat().getPixels();
		int rows=this.ip.getHeight();
		int cols=this.ip.getWidth();
		double[]imagePixelsIn=convertToDouble(pixels,rows,cols);
		ImageProcessor ip2;
		// Each pass takes the previous pass's output, so an iter_number of 0 or less returns the
		// input only rescaled.
		for(int i=1;i<=this.iter_number;i++){
			imagePixelsIn=calculate(imagePixelsIn, rows, cols, this.dt, this.q0);
		}
		// convertToByte(true) scales the float range to 0..255, so absolute intensities are not
		// kept.
		ip2= (new FloatProcessor(cols, rows, imagePixelsIn)).convertToByte(true);
		ImagePlus ip3= new ImagePlus("Filtered",ip2);
		return ip3;
	}
	
}
