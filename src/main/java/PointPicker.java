/*
 * Construction registers the given plugin with SnakeProperty. showGui attaches one pointHandler
 * per stack slice to the current image, all sharing one pointToolbar and one pointAction. getList
 * returns the first handler's list, which stays null until showGui runs with an image open.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Toolbar;

import java.util.Vector;

public class PointPicker {
	private Vector listPoint;

	public PointPicker(IMTSnake_ s) {
		 SnakeProperty.setSnake(s);
	}

	public Vector getList() {
		return listPoint;
	}

	public void showGui() {
		
		ImagePlus ip = WindowManager.getCurrentImage();
		if (ip==null) {
			IJ.noImage();
			return;
		}
		ip.getWindow().getCanvas();

		Toolbar tb = Toolbar.getInstance();
		pointToolbar trackTool = new pointToolbar(tb);

		int nImages = ip.getStackSize();
		pointHandler[] handler = new pointHandler[nImages];

		for(int i=0; i<nImages; i++) {
			handler[i] = new pointHandler(ip, trackTool);
			
		}

		pointAction simon = new pointAction(ip, handler, trackTool);

		for(int i=0; i<nImages; i++)
			handler[i].setPointAction(simon);

		listPoint=handler[0].getListPoint();
	}
}
