/*
 * A Swing panel for picking names: two list models back the two JLists, Add and Remove move the
 * selected names between them, and Apply copies both models into selectedList and currentList
 * before raising isApply. Because the arrays are written before the volatile flag, a thread that
 * polls isApply and reads it as true also sees those arrays.
 */
package graphics;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Two lists: the names to choose from (source) and the chosen ones (destination). Add and Remove
 * move the selected names across; Apply publishes both lists and sets isApply.
 */
public class DualListBox extends JPanel {

	private static final long serialVersionUID = 1L;

	private final DefaultListModel<String> source = new DefaultListModel<String>();
	private final DefaultListModel<String> destination = new DefaultListModel<String>();
	private final JList<String> sourceList = new JList<String>(source);
	private final JList<String> destinationList = new JList<String>(destination);

	/**
	 * Nothing in this class sets it back to false, so a caller waiting for a second Apply has to
	 * clear it itself.
	 */
	public volatile boolean isApply = false;
	/** The chosen names, set by Apply */
	public String[] selectedList = new String[0];
	/** The names left to choose from, set by Apply */
	public String[] currentList = new String[0];

	public DualListBox() {
		super(new BorderLayout());
		JPanel lists = new JPanel(new GridLayout(1, 2, 4, 4));
		lists.add(new JScrollPane(sourceList));
		lists.add(new JScrollPane(destinationList));
		JPanel buttons = new JPanel();
		JButton add = new JButton("Add >>");
		add.addActionListener(e -> move(sourceList, source, destination));
		JButton remove = new JButton("<< Remove");
		remove.addActionListener(e -> move(destinationList, destination, source));
		JButton apply = new JButton("Apply");
		apply.addActionListener(e -> {
			selectedList = toArray(destination);
			currentList = toArray(source);
			isApply = true;
		});
		buttons.add(add);
		buttons.add(remove);
		buttons.add(apply);
		add(lists, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	public void addSourceElements(String[] names) {
		addAll(source, names);
	}

	public void addDestinationElements(String[] names) {
		addAll(destination, names);
	}

	/**
	 * Empty names are skipped and duplicates are kept; a null entry would throw on length().
	 */
	private static void addAll(DefaultListModel<String> model, String[] names) {
		for (String name : names) {
			if (name.length() > 0) model.addElement(name);
		}
	}

	/**
	 * removeElement takes out the first equal entry, and each name is appended to the end of the
	 * other list, so a moved name loses its former place.
	 */
	private static void move(JList<String> list, DefaultListModel<String> from, DefaultListModel<String> to) {
		for (String name : list.getSelectedValuesList()) {
			from.removeElement(name);
			to.addElement(name);
		}
	}

	/**
	 * Copies the current entries, so the published arrays stay as they were at Apply while the
	 * lists keep changing.
	 */
	private static String[] toArray(DefaultListModel<String> model) {
		return Collections.list(model.elements()).toArray(new String[0]);
	}
}
