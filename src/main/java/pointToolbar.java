import ij.gui.Toolbar;

/**
 * Sets ImageJ's toolbar to the multi-point tool, which marks each click, while points are picked,
 * and gives the tool in use before back when the picking ends.
 */
public class pointToolbar {
	private Toolbar toolbar;
	private int previousTool;

	public pointToolbar(Toolbar toolbar){
		this.toolbar=toolbar;
		previousTool=Toolbar.getToolId();
		toolbar.setTool("multipoint");
	}

	public void restore(){
		toolbar.setTool(previousTool);
	}
}
