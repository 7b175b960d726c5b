import static org.junit.Assert.*;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.Roi;
import ij.process.ByteProcessor;

import java.awt.Button;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs, run as ImageJ runs the plug-in (setup, then run) on an image the test draws, with its
 * real dialogs pressed from another thread.
 */
public class IMTSnakeTest {
	static final String PARAMETERS="Welcome to IMT_Snake 1.1";
	static final int RED=0xff0000, YELLOW=0xffff00, GREEN=0x00ff00;
	// the region cut around the line (50,61)-(150,61) with the default 'Costant to ROI' 15
	static final int X1=50, X2=150, Y_MIN=46, W=256, H=256;

	@BeforeClass
	public static void startImageJ(){
		if(IJ.getInstance()==null) new ImageJ(ImageJ.NO_SHOW);
	}

	@After
	public void closeAll(){
		int[] ids=WindowManager.getIDList();
		if(ids!=null) for(int id: ids){
			ImagePlus imp=WindowManager.getImage(id);
			imp.changes=false;
			imp.close();
		}
		for(Window w: Window.getWindows()) if(!(w instanceof ImageJ)) w.dispose();
	}

	/**
	 * Dark lumen, a bright intima line at rows 60-61, a darker media, a bright adventitia band at
	 * rows 72-91; the texts of "FINAL IMAGE" go below them.
	 */
	static ImagePlus wall(int height){
		ByteProcessor bp=new ByteProcessor(W,height);
		Random r=new Random(1);
		for(int y=0;y<height;y++)
			for(int x=0;x<W;x++)
				bp.set(x,y,(y<60?10: y<62?250: y<72?60: y<92?250: 110)+r.nextInt(11)-5);
		ImagePlus imp=new ImagePlus("wall",bp);
		imp.show();
		IJ.wait(200);
		return imp;
	}

	static Window waitFor(String title){
		for(int i=0;i<400;i++){
			for(Window w: Window.getWindows()){
				String t=w instanceof Frame?((Frame)w).getTitle():w instanceof java.awt.Dialog?((java.awt.Dialog)w).getTitle():null;
				// a click before the modal dialog starts waiting would be lost
				if(w.isShowing() && title.equals(t)){ IJ.wait(300); return w; }
			}
			IJ.wait(50);
		}
		throw new AssertionError("no window "+title);
	}

	static void click(final Button b) throws Exception{
		EventQueue.invokeAndWait(new Runnable(){ public void run(){
			b.dispatchEvent(new ActionEvent(b,ActionEvent.ACTION_PERFORMED,b.getLabel()));
		}});
	}

	/** From another thread: waits for the dialog, types the values into its numeric fields and presses OK or Cancel. */
	static void press(final String title, final boolean ok, final String... values){
		new Thread(){ public void run(){
			try{
				GenericDialog gd=(GenericDialog)waitFor(title);
				for(int i=0;i<values.length;i++) ((TextField)gd.getNumericFields().get(i)).setText(values[i]);
				click(gd.getButtons()[ok?0:1]);
			}catch(Exception e){ throw new RuntimeException(e); }
		}}.start();
	}

	static void runPlugin(ImagePlus imp, Roi roi){
		imp.setRoi(roi);
		WindowManager.setCurrentWindow(imp.getWindow());
		IJ.runPlugIn("IMTSnake_","");
	}

	static int[] finalImage(){
		IJ.wait(300);
		ImagePlus fin=WindowManager.getImage("FINAL IMAGE");
		assertNotNull("FINAL IMAGE", fin);
		return (int[])fin.getProcessor().getPixels();
	}

	static int row(int[] pixels, int x, int color){
		for(int y=Y_MIN;y<H;y++) if((pixels[y*W+x]&0xffffff)==color) return y;
		return -1;
	}

	@Test
	public void automaticTraceDrawsIntimaAdventitiaAndMeasures() throws Exception{
		ImagePlus imp=wall(H);
		press(PARAMETERS,true);
		press("Option Select",false);
		runPlugin(imp,new Line(X1,61,X2,61));
		assertNotNull(WindowManager.getImage("Image to fix point"));
		int[] p=finalImage();
		for(int x=X1;x<X2;x++){
			assertEquals("intima at column "+x, 60, row(p,x,0xfa0000));
			assertTrue("adventitia below intima at column "+x, row(p,x,RED)>60);
		}
		assertEquals("search frame", 0xfa, p[Y_MIN*W+X1-1]&0xffffff);
		// an even wall: max and min fall on the first measured column, and min is drawn last
		assertEquals("min segment", 61, row(p,X1+1,GREEN));
		closeAll();

		// drawn from right to left, near the foot of the image: the region stops at the last row
		imp=wall(92);
		press(PARAMETERS,true);
		press("Option Select",false);
		runPlugin(imp,new Line(X2,64,X1,64));
		p=finalImage();
		assertEquals("region from row 49 to the last", 91-49, WindowManager.getImage("Image to fix point").getHeight());
		assertEquals("search frame at the last row", 0xfa, p[91*W+X1]&0xffffff);
	}

	@Test
	public void dialogValuesAreUsedAndCancelStops() throws Exception{
		ImagePlus imp=wall(H);
		press(PARAMETERS,true,"2","0.65","1.5","1","2","20");
		press("Option Select",false);
		runPlugin(imp,new Line(X1,61,X2,61));
		int[] p=finalImage();
		assertEquals("frame top moves with 'Costant to ROI'", 0xfa, p[(61-20)*W+X1]&0xffffff);
		closeAll();

		imp=wall(H);
		press(PARAMETERS,false);
		runPlugin(imp,new Line(X1,61,X2,61));
		IJ.wait(300);
		assertNull(WindowManager.getImage("Image to fix point"));
		assertNull(WindowManager.getImage("FINAL IMAGE"));
	}

	/** Clicks the region pixels on "Image to fix point", then presses Done. */
	static void pick(final int[]... points) throws Exception{
		Container picker=(Container)((Frame)waitFor("Fix points")).getComponent(0);
		final ImageCanvas canvas=WindowManager.getImage("Image to fix point").getCanvas();
		EventQueue.invokeAndWait(new Runnable(){ public void run(){
			for(int[] c: points)
				for(int id: new int[]{MouseEvent.MOUSE_PRESSED,MouseEvent.MOUSE_RELEASED})
					canvas.dispatchEvent(new MouseEvent(canvas,id,System.currentTimeMillis(),0,
							canvas.screenX(c[0]),canvas.screenY(c[1]),1,false,MouseEvent.BUTTON1));
		}});
		click((Button)picker.getComponent(1));
	}

	@Test
	public void pickedPointsBelowTheIntimaForceTheAdventitia() throws Exception{
		ImagePlus imp=wall(H);
		press(PARAMETERS,true);
		press("Option Select",true);
		runPlugin(imp,new Line(X1,61,X2,61));
		// (30,30) lies below the intima (region row 14), (70,5) above it
		pick(new int[]{30,30},new int[]{70,5});
		int[] p=finalImage();
		assertEquals("adventitia through the kept point", Y_MIN+30, row(p,X1+30,RED));
		assertTrue("the point above the intima is dropped", row(p,X1+70,RED)>60);
		// the pin holds its column and two on each side: the thickest wall starts at column 28
		assertEquals("max segment", 61, row(p,X1+28,YELLOW));
	}

	@Test
	public void errorsStopTheTrace() throws Exception{
		// no selection, then a rectangle: "line not selected" and nothing else
		for(Roi roi: new Roi[]{null,new Roi(X1,50,100,20)}){
			ImagePlus imp=wall(H);
			final String[] said=new String[1];
			new Thread(){ public void run(){
				try{
					GenericDialog gd=(GenericDialog)waitFor("ERROR MESSAGE");
					said[0]=((Label)gd.getMessage()).getText();
					click(gd.getButtons()[0]);
				}catch(Exception e){ throw new RuntimeException(e); }
			}}.start();
			runPlugin(imp,roi);
			assertEquals("line not selected", said[0]);
			assertEquals(1, WindowManager.getImageCount());
			closeAll();
		}
		// a line in the lumen: the region holds no intima
		ImagePlus imp=wall(H);
		press(PARAMETERS,true);
		press("ERROR MESSAGE",true);
		runPlugin(imp,new Line(X1,25,X2,25));
		assertNull(WindowManager.getImage("Image to fix point"));
		assertNull(WindowManager.getImage("FINAL IMAGE"));
		closeAll();

		// a point picked on the last row of a region that reaches the foot of the image
		imp=wall(92);
		press(PARAMETERS,true);
		press("Option Select",true);
		runPlugin(imp,new Line(X1,61,X2,61));
		press("ERROR MESSAGE",true);
		pick(new int[]{30,44});
		assertNotNull(WindowManager.getImage("Image to fix point"));
		assertNull(WindowManager.getImage("FINAL IMAGE"));
	}
}
