import ij.ImagePlus;
import ij.gui.GUI;

import java.awt.Button;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The window whose "Done" button ends the point picking: the handlers stop, the toolbar is given
 * back and the points of the first handler go to the plug-in registered in SnakeProperty.
 */
public class pointAction implements ActionListener{
	private pointHandler[] handler;
	private pointToolbar toolbar;
	private Frame window;

	public pointAction(ImagePlus imp, pointHandler[] handler, pointToolbar toolbar){
		this.handler=handler;
		this.toolbar=toolbar;

		window=new Frame("Fix points");
		Panel complete=new Panel();
		complete.add(new Label("Click the points on '"+imp.getTitle()+"', then"));
		Button done=new Button("Done");
		done.addActionListener(this);
		complete.add(done);
		window.add(complete);
		window.pack();
		GUI.center(window);
		window.setVisible(true);
	}

	public void actionPerformed(ActionEvent e){
		for(int i=0;i<handler.length;i++)
			handler[i].stop();
		toolbar.restore();
		window.dispose();

		SnakeProperty.setPoints(handler);
		SnakeProperty.getSnake().addSnake(handler[0].getListPoint());
	}
}
