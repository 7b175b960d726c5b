import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.util.Random;

import org.junit.Test;

/** The rules the jobs rest on, each on data whose answer is known. */
public class RulesTest {

	@Test
	public void entropySplitsBetweenTwoLevelsAndRefusesAnEmptyHistogram(){
		// 0..99 and 150..249, one pixel each: any split between the two halves scores ln 100 twice
		ByteProcessor two=new ByteProcessor(200,1);
		for(int x=0;x<200;x++) two.set(x,0,x<100?x:x+50);
		assertEquals(99,new EntropyThreshold(two).entropySplit());

		ByteProcessor empty=new ByteProcessor(4,4);
		empty.setRoi(new Rectangle(0,0,4,4));
		empty.setMask(new ByteProcessor(4,4));
		try{
			new EntropyThreshold(empty).entropySplit();
			fail("an all-zero histogram");
		}catch(IllegalArgumentException e){}
	}

	@Test
	public void finalOperationsMeasuresBetweenTheBoundariesInCalibratedUnits(){
		int cols=5;
		int[] intima=new int[cols], adventitia=new int[cols];
		int[] thickness={9,4,2,3,9};
		for(int j=0;j<cols;j++){
			intima[j]=2*cols+j;
			adventitia[j]=(2+thickness[j])*cols+j;
		}
		// thicknesses are rows, in pixel heights; the x origin plays no part
		Calibration c=new Calibration();
		c.pixelWidth=0.5;
		c.pixelHeight=0.25;
		c.xOrigin=1;
		FinalOperations fo=new FinalOperations(c,adventitia,intima,cols);
		fo.run();
		double[] p=fo.getProperty();
		// the end columns are left out: 4, 2 and 3 rows
		assertEquals(1.0,p[0],1e-9);
		assertEquals(0.5,p[1],1e-9);
		assertEquals(9*0.5*0.25,p[2],1e-9);
		assertEquals(Math.sqrt(2.0/3)*0.25,p[3],1e-9);
		assertEquals(1,fo.getColMax());
		assertEquals(2,fo.getColMin());

		// an even wall has no spread
		fo=new FinalOperations(c,new int[]{20,21,22,23,24},intima,cols);
		fo.run();
		assertEquals(0,fo.getProperty()[3],1e-9);
	}

	@Test
	public void intimaIsTheFirstRowReachingTheThreshold(){
		int rows=6, cols=4;
		byte[] gradient=new byte[rows*cols];
		for(int j=0;j<cols;j++){
			gradient[2*cols+j]=49;
			gradient[3*cols+j]=50;
			gradient[4*cols+j]=60;
		}
		// a gradient above 127 reaches it too
		gradient[3*cols]=(byte)200;
		int[] intima=new AddIntima(gradient,100,rows,cols,0.5).createIntima();
		for(int j=0;j<cols;j++) assertEquals(3*cols+j,intima[j]);
	}

	@Test
	public void searchLimitStopsBelowTheFirstFallingRow(){
		int rows=12, cols=3;
		double[] gradY=new double[rows*cols];
		for(int j=0;j<cols;j++){
			gradY[4*cols+j]=-1;	// closer to the intima than the search starts
			gradY[8*cols+j]=-1;
		}
		int[] limit=new SearchLimit(rows,cols,gradY,new int[]{2*cols,2*cols+1,2*cols+2}).createLimit();
		for(int j=0;j<cols;j++) assertEquals(9*cols+j,limit[j]);
	}

	@Test
	public void pinnedColumnsStayWherePicked(){
		int size=20, cols=10, rows=10;
		double[] flat=new double[size*size];
		int[] limit=new int[cols];
		for(int j=0;j<cols;j++) limit[j]=2*cols+j;
		AddAdventitia add=new AddAdventitia(flat,flat,5,15,5,size,size);
		add.adventitia_priori(limit,cols,rows,null,1.5,1,2,new int[]{6*cols+5},1);
		int[] adventitia=add.getAdventitia();
		for(int j=3;j<=7;j++) assertEquals(6*cols+j,adventitia[j]);
	}

	@Test
	public void adventitiaEnergyReadsTheWholeWindowAndKeepsToTheRegion(){
		int size=20, cols=4, rows=10;
		double[] flat=new double[size*size], centre=new double[size*size];
		centre[(5+2)*size+5+1]=1;
		// the last column starts on row rows-2, where it may not move down
		int[] limit={2*cols,2*cols+1,2*cols+2,(rows-2)*cols+3};
		AddAdventitia add=new AddAdventitia(centre,flat,5,15,5,size,size);
		add.adventitia(limit,cols,rows,null,1.5,1,2,new int[0],0);
		assertEquals(rows-2,add.getAdventitia()[3]/cols);

		// the 7x7 window around region pixel (1,2) weighs 12 in all, counted twice; only its centre is set
		assertEquals(-1.0/24,add.calculateExternal(2*cols+1),1e-12);
	}

	static double[] column(ImageProcessor ip, int x){
		double[] v=new double[ip.getHeight()];
		for(int y=0;y<v.length;y++) v[y]=ip.getPixelValue(x,y);
		return v;
	}

	static double mean(double[] v, int from, int to){
		double mean=0;
		for(int y=from;y<to;y++) mean+=v[y]/(to-from);
		return mean;
	}

	static double spread(double[] v, int from, int to){
		double mean=mean(v,from,to), var=0;
		for(int y=from;y<to;y++) var+=(v[y]-mean)*(v[y]-mean)/(to-from);
		return Math.sqrt(var);
	}

	@Test
	public void sradSmoothsSpeckleAndKeepsTheStep(){
		ByteProcessor bp=new ByteProcessor(40,40);
		Random r=new Random(3);
		for(int y=0;y<40;y++)
			for(int x=0;x<40;x++) bp.set(x,y,(int)((y<20?40:120)*(1+0.1*r.nextGaussian())));
		ImageProcessor out=new FilterSRAD(new ImagePlus("speckle",bp)).filtered(100,0.15,0.1).getProcessor();
		double[] before=column(bp,20), after=column(out,20);
		assertTrue(relativeNoise(after) < relativeNoise(before)/2);
		// the step stays within one row
		assertTrue(after[20]-after[19] > 0.5*(mean(after,23,38)-mean(after,2,17)));
	}

	/** Spread of the flat top half against the height of the step. */
	static double relativeNoise(double[] v){
		return spread(v,2,17)/(mean(v,23,38)-mean(v,2,17));
	}

	@Test
	public void yDerivativePeaksOnAHorizontalEdge(){
		ByteProcessor bp=new ByteProcessor(30,30);
		for(int y=15;y<30;y++) for(int x=0;x<30;x++) bp.set(x,y,100);
		GradientCalculate g=new GradientCalculate(1);
		g.calculate(bp);
		double[] dy=g.getDerivative_y(), dx=g.getDerivative_x(), mag=g.getDerivative_xy();
		int peak=0;
		for(int y=1;y<30;y++) if(Math.abs(dy[y*30+15])>Math.abs(dy[peak*30+15])) peak=y;
		assertTrue("peak at row "+peak, peak==14 || peak==15);
		assertEquals(0,dx[peak*30+15],1e-9);
		assertEquals(Math.abs(dy[peak*30+15]),mag[peak*30+15],1e-9);
	}
}
