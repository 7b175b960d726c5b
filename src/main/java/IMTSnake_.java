/*
 * Measures the band between two boundaries found along a line the user draws. run reads the line,
 * takes parameters and a source image from a dialog, smooths the image with the SRAD filter and
 * computes gradients. extractImage crops a band around the line, finds the intima and asks whether
 * to place points. addSnake builds the adventitia and hands both boundaries to FinalOperations,
 * and addSquare then draws them with the results. Each step reads fields that the one before it
 * sets.
 */
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Line;
import ij.measure.Calibration;
import ij.plugin.filter.PlugInFilter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.util.Vector;

public class IMTSnake_ implements PlugInFilter{
	ImagePlus imp;
	private ImageProcessor ip;
	private Calibration c;
	
	//model
	FinalOperations fo;
	
	//setting parameter gradient
	private double dev;
	/**
	 * Full-image gradients of the SRAD-filtered source: x and magnitude use the dialog's Gaussian
	 * width, and y uses width 1.
	 */
	private double[] derivative_x;
	private double[] derivative_y;
	private double[] derivative_xy;

	private int tg;
	//margine della ROI
	private int constant;

	//Finestra per scelta parametri
	private GenericDialog g;
	private String title="SNAKE WINDOW";

	//window to select the orginal image
	private String[] images;
	private int[] wList;




	//list point
	private PointPicker ig;

	//setting snake parametrs
	private double alfa; //tensione
	private double beta;
	//peso immagine
	private double gamma;
	private double prop;

	/**
	 * Boundaries hold one entry per cropped column, each stored as row*col_supp+column within the
	 * crop.
	 */
	private int[] intima;
	private int[] adventitia;
	private int[] limit;

	private double[] sub_grady;
	private double[] supp;

	private double[]view;


	//line endpoints
	private int x1;
	private int x2;
	private int y1;
	private int y2;

	//ROI option
	private Line line;

	//image process
	private byte[]image2;
	private float[]image;

	//coordinate fro showing image
	private int y_min;
	private int y_max;

	/**
	 * The cropped region is col_supp = x2 - x1 columns starting at x1, and row_supp = y_max -
	 * y_min rows starting at y_min.
	 */
	private int col_supp;
	private int row_supp;

	private int cols;  private int rows;

	//list point adventitia
	private Vector list;

	//print final result
	private double[] property;

	//parameters SRAD
	private int iter_number;
	private double dt;
	private double q0;



	/**
	 * Takes Points in cropped-region coordinates, since p.x indexes intima and rows count from the
	 * crop top. An empty list builds the adventitia without fixed points.
	 */
	public void addSnake(Vector list){
		this.list=list;
		
		Vector v=new Vector();
		
		for(int j=0;j<list.size();j++){
			Point p=(Point)list.elementAt(j);
			int intimaRow=intima[p.x]/col_supp;
			
			// Only points strictly below the intima in their column are kept: with the intima at
			// row 40 in column 5, (5,38) is dropped and (5,45) is kept.
			if (p.y>intimaRow){
				v.addElement(p);
			}
		}

		int dim=v.size();
		//for fix point
		
		int[]list_pointx=new int[dim];
		for(int j=0;j<dim;j++){
			Point point=(Point) v.elementAt(j);
			int i1=point.y*col_supp+point.x;
			
			list_pointx[j]=i1;
		}
		
		
		// Any exception while building the limits or the adventitia shows an error and returns
		// before measuring or drawing.
		try{
			if(list_pointx.length!=0){
				limit=new SearchLimit(row_supp,col_supp,sub_grady,intima).createLimit();
		//genarate Adventitia
		AddAdventitia add_adv=new AddAdventitia(derivative_xy,derivative_y,y_min,y_max, x1,cols,rows);
		add_adv.adventitia_priori(limit,col_supp,row_supp ,view, alfa,beta, gamma,
																list_pointx,dim);
		adventitia=add_adv.getAdventitia();
			}
			else{
				
				limit=new SearchLimit(row_supp,col_supp,sub_grady,intima).createLimit();
				//genarate Adventitia
				AddAdventitia add_adv=new AddAdventitia(derivative_xy,derivative_y,y_min,y_max, x1,cols,rows);
				add_adv.adventitia(limit,col_supp,row_supp ,view, alfa,beta, gamma,list_pointx,dim);
				adventitia=add_adv.getAdventitia();
			}
		}
		catch(Exception e){
			GenericDialog g=new GenericDialog("ERROR MESSAGE");
			g.addMessage("Adventitia isn't in the search region.\nSelected a new line");
			g.showDialog();
			return;
		}


		// FinalOperations must run before addSquare, which reads its property array and its max
		// and min columns.
		fo=new FinalOperations(c ,adventitia, intima,col_supp);
		fo.run();

		property=fo.getProperty();

		addSquare(ip, col_supp);
	}



//disegna la coordinate della finestra in cui trovo i valori
//MASSIMO ed il MINIMO
private void addSquare(ImageProcessor i, int col){

		int w=i.getWidth();
		ImagePlus fuori;



		// Draws into an RGB version of the full source image with packed 0xRRGGBB ints: 250*65536
		// and 255*65536 are red, 255*256 is green, and their sum is yellow.
		ImageProcessor out=i.convertToRGB();
		int[] pro=(int[])out.getPixels();

		//disegno intima
		for(int j=0;j<col;j++){
			int x=intima[j];
			int row=x/col;
			int column=x%col;

			pro [(y_min+row)*w+x1+column]=250*65536;
		}

		//disegno adventitia
		for(int j=0;j<col;j++){
			int x=adventitia[j];
			int row=x/col;
			int column=x%col;

			pro [(y_min+row)*w+x1+column]=255*65536;

		}

	//rettangolo ROI
		for(int j=y_min;j<=y_max;j++){
			pro[j*w+x1-1]=250;
			pro[j*w+x2]=250;

		}
		for(int j=x1-1;j<=x2;j++){
			pro[y_min*w+j]=250;
			pro[y_max*w+j]=250;

		}

	//line massimo minimo
		int max= fo.getColMax();
		int min= fo.getColMin();

		//max
		int dim=adventitia[max]/col-intima[max]/col;

		for(int j=1;j<dim;j++){
			int x=intima[max]+j*col;
			int row=x/col;
			int column=x%col;

			pro [(y_min+row)*w+x1+column]=255*65536+255*256;
		}

	//min
		dim=adventitia[min]/col-intima[min]/col;

		for(int j=1;j<dim;j++){
			int x=intima[min]+j*col;
			int row=x/col;
			int column=x%col;

			pro [(y_min+row)*w+x1+column]=255*256;
		}



		//scrivo in giallo max e in verde min
		String save;

		out.setFont(new Font("Comic Sans MS", Font.BOLD|Font.ITALIC, 18));
		out.setColor(new Color(255*65536+255*256));

		save="max: "+Double.toString(property[0]);
		int k1=save.indexOf(".");

		// Keeps three decimals: for 'max: 0.123456' the point is at index 6, so the text is cut to
		// 'max: 0.123'.
		if(save.length()>k1+4 )save=save.substring(0,k1+4);

		out.drawString(save+" "+c.getUnits(),10,  rows-86);


		out.setColor(new Color(255*256));
		save="min: "+Double.toString(property[1]);
		k1=save.indexOf(".");

		if(save.length()>k1+4 )save=save.substring(0,k1+4);

		out.drawString(save+" "+c.getUnits(),10, rows-66);

		//scrivo in rosso area
		out.setColor(new Color(255*65536));
		save="area: "+Double.toString(property[2]);
		k1=save.indexOf(".");

		if(save.length()>k1+4 )save=save.substring(0,k1+4);

		out.drawString(save+" "+c.getUnits()+"\u00b2",10,  rows-46);
//fucsia deviazione standard
		out.setColor(new Color(255*65536+255));
		save="standard deviation: "+Double.toString(property[3]);
		k1=save.indexOf(".");

		if(save.length()>k1+4 )save=save.substring(0,k1+4);

		out.drawString(save+" "+c.getUnits(),10, rows -26);

		fuori=new ImagePlus("FINAL IMAGE",out);
		fuori.show();
}
	
//disegna l'intima sull'immagine usata per scegliere i punti
private void showIntima(double[]image, int w, int h){

	ImageProcessor out=new FloatProcessor(w,h,image);
	
	ImageProcessor o=out.convertToRGB();
	int[] pro=(int[])o.getPixels();

	//disegno intima
	for(int j=0;j<w;j++){
		pro[intima[j]]=255*65536;
	}
	ImagePlus fuori=new ImagePlus("Image to fix point",o);
	
	fuori.show();
}

//calcola la relativa immagine analizzando gradiente
private void extractImage(ImageProcessor img){

	this.ip=img;
	image=(float [])img.convertToFloat().getPixels();

	int w=img.getWidth();
	int h=img.getHeight();

	this.cols=w;
	this.rows=h;
	
	//ricopio i dati in array da utilizzare
	if(y1<=y2) {
		y_min=y1 -constant;
		y_max=y2 +2*constant;
	}
	else {
			y_min=y2 -constant;
			y_max=y1 +2*constant;
		}
	
	// The region is kept inside the image.
	y_min=Math.max(y_min,0);
	y_max=Math.min(y_max,h-1);
	
	row_supp=y_max-y_min;
	col_supp=x2-x1;

	supp=new double[row_supp*col_supp];
	view=new double [row_supp*col_supp];
	intima=new int[col_supp];
	limit=new int[col_supp];

	int k=0;
	for(int j=0;j<row_supp;j++)
		for(int i=0;i<col_supp;i++){
			// Copies the crop row by row from full-image offset (y_min+j)*w + x1+i, so supp holds
			// gradient magnitude and view holds the original intensities.
			supp[k]=derivative_xy[y_min*w+x1+j*w+i];
			view[k]=image[y_min*w+x1+j*w+i];
			k++;
		}

	ImageProcessor output=new FloatProcessor(col_supp,row_supp,view);
	ImageProcessor out_supp=new FloatProcessor(col_supp,row_supp,supp);

	out_supp=out_supp.convertToByte(true);
	
	EntropyThreshold threshold=new EntropyThreshold(out_supp);
	// The entropy threshold is taken on the crop's magnitude after byte scaling, and the same
	// bytes in image2 go to AddIntima.
	tg=threshold.entropySplit();


	output=output.convertToByte(true);
	
	image2=(byte[])out_supp.getPixels();

	ImageProcessor out_grad=new FloatProcessor(col_supp,row_supp,view);
	out_grad=out_grad.convertToByte(true);

	//calcolo gradiente y
	GradientCalculate grad=new GradientCalculate(1);
	grad.calculate(out_grad);

	sub_grady=grad.getDerivative_y();

	out_grad=new FloatProcessor(col_supp,row_supp,sub_grady);
	out_grad=out_grad.convertToByte(true);
	
	try{
		intima=new AddIntima(image2,tg,row_supp,col_supp,prop ).createIntima();
	}
	catch(Exception e){
		GenericDialog g=new GenericDialog("ERROR MESSAGE");
		g.addMessage("Intima isn't in the search region.\nSelected a new line");
		g.showDialog();
		return;
	}
	output=new FloatProcessor(col_supp,row_supp,supp);
	output=output.convertToByte(true);


	showIntima(view,col_supp,row_supp);

	// OK opens the point picker; Cancel builds the adventitia at once with an empty point list.
	boolean choice=new Option(col_supp, row_supp).getChoice();
	
	if(choice)ig.showGui();
	else{
		Vector list=new Vector();
		addSnake(list);
	}

}



public void run(ImageProcessor img){
	
	//se solo ho fatto un'altra iterazione
	SnakeProperty.setSnake(null);
	ig=new PointPicker(this);
	
	 property=new  double[4];
	
	//memorizzo i dati sulla ROI
	try{
	 // A missing ROI, or one that isn't a Line, throws here and ends the run with a message.
	 line = (Line)imp.getRoi();
	// x1 is the left end, whichever way the line was drawn.
	x1=Math.min(line.x1,line.x2);
	x2=Math.max(line.x1,line.x2);
	y1=line.y1;
	y2=line.y2;
	}
	catch(Exception e){
		GenericDialog g=new GenericDialog("ERROR MESSAGE");
		g.addMessage("line not selected");
		g.showDialog();
		return;
	}
	
		
	

	ImagePlus im;
	
	// showWindow must come first, because it sets the SRAD, gradient and snake parameters used
	// below.
	im=showWindow();
	
	ImageProcessor original=im.getProcessor().duplicate();
	ImageProcessor filter=new FilterSRAD(im).filtered(iter_number,dt,q0).getProcessor();

	if(g.wasCanceled())
		return;
	
	original.convertToByte(true);
	
	//calcolo gradiente x e modulo del gradiente
	GradientCalculate grad2=new GradientCalculate(dev);
	grad2.calculate(filter);

	derivative_x=grad2.getDerivative_x();
	derivative_xy=grad2.getDerivative_xy();

	//calcolo gradiente y
	grad2=new GradientCalculate(1);
	grad2.calculate(filter);

	derivative_y=grad2.getDerivative_y();

	// The unfiltered copy is cropped for viewing and for finding the intima, while the gradients
	// come from the filtered image.
	extractImage(original);
}



public int setup(String arg, ImagePlus imp) {
	this.imp=imp;
	c=imp.getCalibration();
	return DOES_ALL;
	}


private ImagePlus showWindow(){

	
		double dev=2;

	
		int constant=15;

		//parameter due to the SRAD Filter

		
		g=new GenericDialog("Welcome to IMT_Snake 1.1");
		
		g.addMessage("You can select the parametrs of model or you can mantain the default value\n\n");
		g.addMessage("                        Gradient Parameter\n");
		g.addNumericField("Width Gaussian Filter:",dev, 3);

		
		g.addMessage("\n\n                     Deformable Model Parameters\n");

		g.addNumericField("Sensitivity:", 0.65, 3);
		g.addNumericField("Alfa value:",1.5, 2);
		g.addNumericField("Beta value:", 1, 2);
		g.addNumericField("Gamma value:",2, 2);
		g.addNumericField("'Costant to ROI' value:"	,constant, 0);

		
		g.addMessage("\n'costant to ROI' is a constant to ensure that the searching region\n"
				+ "            includes all of the possible intima layer\n");
		g.addMessage("\n");
		
		g.addMessage("Speckle Reducing Anisotropic Diffusion Filter Parameters:");
		
		this.iter_number =30;
		this.dt =0.15;
		this.q0=0.1;
		
		g.addNumericField("Number of Iterations:",iter_number, 0);
		g.addNumericField("Step Size:",dt, 2);
		g.addNumericField("Speckle Scale Function:",q0, 1);

		g.addMessage("\n\n\n");

		wList = WindowManager.getIDList();
        images = new String[wList.length];
        
        for(int i=0; i<wList.length; i++) {
            ImagePlus imp = WindowManager.getImage(wList[i]);
            if(imp!=null)
                images[i] = imp.getTitle();
            else
            	images[i] = "";
            }
        
        g.addChoice("Image process:", images, images[0]);

		g.showDialog();

		// Values must be read in the order the numeric fields were added, so reordering the dialog
		// means reordering these reads.
		this.dev=g.getNextNumber();
		this.prop=g.getNextNumber();
		this.alfa = g.getNextNumber();
		this.beta=g.getNextNumber();
		this.gamma=g.getNextNumber();
		this.constant=(int)g.getNextNumber();
		this.iter_number=(int)g.getNextNumber();
		this.dt=g.getNextNumber();
		this.q0=g.getNextNumber();
		
		int index = g.getNextChoiceIndex();

		return WindowManager.getImage(wList[index]);
}

}
