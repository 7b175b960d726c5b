import ij.measure.Calibration;

/**
 * Thickness statistics between two boundaries whose entries are row-major indices
 * (row*col_supp+col) into the region of interest; the result order is max, min, area, standard
 * deviation.
 */
public class FinalOperations {
//dati immagine
private Calibration c;
private int[] adventitia;
private int[]intima;
private int[] max;
private int[] min;
private int[] area;

//parametri stampa
private double scale; //scala 1:scale
private double distance; //distanza punti


private double dev;



private double pixel_value;


//proprietà
//max; min; area; standard deviation
private double[] image_property =new double[4];

private int col_supp;

//per dove si ha il massimo e il minimo
private int col_max;
private int col_min;

public FinalOperations(Calibration c, int [] adv, int []intima, int cols
					){
	this.c=c;
	
	this.adventitia=adv;
	this.intima=intima;
	
	this.col_supp=cols;
}

public int getColMax(){
	return col_max;
}
public int getColMin(){
	return col_min;
}
public double[] getProperty(){
	return image_property;
}
public void run(){

	search_Property();

}


private void search_Property(){

//Image at the output and calculate maximum,minimum,standard deviation
	int max=0; int min=0;
	int sum=0;
	int []dif_adv_int =new int[col_supp];
	
	boolean first=true;


	// The first and last columns are skipped, so col_supp below 3 leaves max, min and area at zero.
	for(int j=1; j<col_supp-1;j++){

		// Dividing a flattened index by the row width gives its row. For example, with col_supp
		// 100, index 4305 is row 43.
		int x=adventitia[j]/col_supp;
		int x1=intima[j]/col_supp;

		// The first visited column seeds both extremes, so col_max and col_min always point at a
		// visited column.
		if(first){
			max=x-x1;
			min=x-x1;
			
			this.col_max=j;
			this.col_min=j;
			
			first=false;

		}
		else if(max<(x-x1)& !first) {
				max=(x-x1);
				this.col_max=j;
		}
		else if((min>(x-x1)& !first)){
				min=(x-x1);
				this.col_min=j;
					}

		sum=sum+(x-x1);
		dif_adv_int[j]=(x-x1);
	}



	

	//search standard deviation
	double average=(double)sum/(col_supp-2);

	double deviation=0;
	for(int j=1;j<col_supp-1;j++){
			deviation=deviation+(dif_adv_int[j]-average)*(dif_adv_int[j]-average);
				}

	c.getCoefficients();

	// Max and min are row counts, so the pixel height converts them to calibrated units.
	this.image_property[0]=max*c.pixelHeight;
	this.image_property[1]=min*c.pixelHeight;
	this.image_property[2]=c.pixelWidth*sum*c.pixelHeight;
	this.image_property[3]=Math.sqrt(deviation/(col_supp-2))*c.pixelHeight;
}

}
