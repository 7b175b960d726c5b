/*
 * Asks through a modal ImageJ dialog, which reports the region's width and height, whether to add
 * fixed points for the adventitia. getChoice returns true for OK and false for Cancel, and builds
 * a new dialog on each call.
 */
import ij.gui.GenericDialog;

import java.awt.Button;
import java.awt.Panel;

public class Option {
	private Button priori;
	private Button snake;
	private boolean choice=true;

	private Panel complete;

	private int cols;
	private int rows;

public Option(int cols, int rows){
this.cols=cols;
this.rows=rows;
}

public boolean getChoice(){
	
	GenericDialog g= new GenericDialog("Option Select");
	
	
	String be="Image Features:" +
			"\n\t- width ="+cols+
			"\n\t- height ="+rows+"\n";
			
	
	be+="\n"+"\nYou can now choose to insert some points,\n" +
			"then doing the advemntita is forced to pass through such points.";
	g.addMessage(be+"\n"+"\n");
	g.addMessage("If you want to add a priori knowledge click 'OK' button");
	g.addMessage("Else you click 'CANCEL' button");
	g.showDialog();

	if(g.wasCanceled())
		return false;
	else
		return true;

}

}
