import static org.junit.Assert.*;

import ij.ImageJ;
import ij.Menus;

import java.awt.Menu;
import java.io.File;

import org.junit.Test;

/** Job 1: the ImageJ that the build sets up, with the built jar in its plugins folder. */
public class StartIT {

	@Test
	public void pluginsMenuListsIMTSnake(){
		System.setProperty("plugins.dir",new File("target/imagej").getAbsolutePath());
		new ImageJ(ImageJ.NO_SHOW);
		Menu plugins=Menus.getImageJMenu("Plugins");
		String item=null;
		for(int i=0;i<plugins.getItemCount();i++)
			if("IMTSnake".equals(plugins.getItem(i).getLabel().trim())) item=plugins.getItem(i).getLabel();
		assertNotNull("Plugins > IMTSnake",item);
		assertEquals("IMTSnake_",Menus.getCommands().get(item));
	}
}
