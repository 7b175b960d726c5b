import ij.ImagePlus;
import ij.gui.ImageCanvas;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Once its pointAction is set, adds each pixel clicked on the image to a list of Points, until
 * stop is called.
 */
public class pointHandler extends MouseAdapter{
	private ImageCanvas canvas;
	private Vector listPoint=new Vector();

	public pointHandler(ImagePlus imp, pointToolbar toolbar){
		canvas=imp.getCanvas();
	}

	public void mousePressed(MouseEvent e){
		listPoint.addElement(new Point(canvas.offScreenX(e.getX()),canvas.offScreenY(e.getY())));
	}

	public void setPointAction(pointAction action){
		canvas.addMouseListener(this);
	}

	public Vector getListPoint(){
		return listPoint;
	}

	public void stop(){
		canvas.removeMouseListener(this);
	}
}
