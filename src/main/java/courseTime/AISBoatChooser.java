/*
 * Polls a GUI flag every half second on its own thread. When the flag is set it shows the
 * dual-list window, waits for the list's apply flag, then copies both lists back into the GUI. It
 * also joins the selected names into init's boat list, shows that text and saves the settings. The
 * window is built once, before the loop, and reused for every request.
 */
package courseTime;

import autoPilot.Gui;
import autoPilot.Initialise;

import graphics.DualListBox;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Background task that keeps one hidden chooser window and shows it each time the GUI's AIS button
 * flag is set. It disposes of the window and returns when interrupted.
 */
public class AISBoatChooser extends JFrame implements Runnable{

	private Initialise		init;
	private Gui 			window;
	
	public AISBoatChooser (Initialise init,Gui window){
		
		this.window=window;
		this.init=init;	
	}

	@Override
	public void run() {
		JFrame f = new JFrame("AIS Boat List");
		f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		DualListBox dual = new DualListBox();
		dual.addSourceElements(window.currentAISBoatList);
		dual.addDestinationElements(window.selectedAISBoatList);

		f.getContentPane().add(dual, BorderLayout.CENTER);
		f.setLocationRelativeTo(null);
		f.pack();
		f.setSize(600, 500);
		f.setVisible(false);
		while (true){
			if (window.AISButtonPressed){
				
				SwingUtilities.invokeLater(() -> f.setVisible(true));
				// Waits here until the user applies a selection in the dual list.
				while (!dual.isApply){
					try {
						Thread.sleep(500);
					} catch (InterruptedException ex) {
						f.dispose();
						return;
					}
				}
				
				SwingUtilities.invokeLater(() -> f.setVisible(false));
				window.AISButtonPressed=false;
				// Both flags are cleared so that the next request shows the window again and waits
				// for a fresh apply.
				dual.isApply=false;
				window.selectedAISBoatList=dual.selectedList;
				window.currentAISBoatList=dual.currentList;
				int numboats=window.selectedAISBoatList.length;
				// Names are joined with commas and no spaces, so {"A","B","C"} gives "A,B,C". An
				// empty selection gives "".
				if (numboats!=0){
					for (int i=0;i<window.selectedAISBoatList.length; i++){
						if (i==0){
							init.AISBoatList=window.selectedAISBoatList[i];
						}else{
							init.AISBoatList+= ","+window.selectedAISBoatList[i];
						}
					}
				}else{
					init.AISBoatList="";
				}
				// The text field is updated on the Swing event thread because this loop runs on
				// another thread.
				SwingUtilities.invokeLater(() -> window.AISBoatList.setText(init.AISBoatList));
				init.writeValues();  // make sure selected boats are saved	
			}else{
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					f.dispose();
					return;
				}	
			}
		}	
	}
}
