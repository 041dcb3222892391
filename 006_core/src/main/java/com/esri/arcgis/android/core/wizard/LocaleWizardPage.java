/*
 * Builds a wizard page with one check box per entry of the static languagesMap and reports the
 * locale codes the user ticked. createControl lays out the container, and createProjectGroup fills
 * the buttons array in map order. setInitialSelection then ticks and locks each box whose
 * res/values-<code> folder already exists in the current project. Each button's data holds its
 * folder suffix, which getSelectedLocales reads back; LocaleUtils also reads languagesMap to
 * decide which folders to refresh.
 */
package com.esri.arcgis.android.core.wizard;

import com.esri.arcgis.android.core.ProjectUtils;
import com.esri.arcgis.android.core.commands.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class LocaleWizardPage extends WizardPage {
	/**
	 * Insertion order matters: it sets the order of the check boxes and of the buttons array. Keys
	 * are Android resource qualifiers, e.g. "pt-rBR" for res/values-pt-rBR.
	 */
	static Map<String, String> languagesMap = new LinkedHashMap<String, String>();
	/**
	 * Sized from the map as each page is created; the static block has already run during class
	 * initialisation, so there are 24 slots, one per map entry.
	 */
	Button[] buttons = new Button[languagesMap.size()]; 
	static{
		languagesMap.put("en", "English");
		languagesMap.put("zh", "Chinese(Simplified)");
		languagesMap.put("pl", "Polish");
		languagesMap.put("da", "Danish");
		languagesMap.put("ar", "Arabic");
		languagesMap.put("fr", "French");
		languagesMap.put("de", "German");
		languagesMap.put("he", "Hebrew");
		languagesMap.put("it", "Italian");
		languagesMap.put("ja", "Japanese");
		languagesMap.put("ko", "Korean");
		languagesMap.put("no", "Norwegian");
		languagesMap.put("pt-rBR", "Portuguese(Brazil)");
		languagesMap.put("pt-rPT", "Portuguese(Portugal)");
		languagesMap.put("ro", "Romanian");
		languagesMap.put("ru", "Russian");
		languagesMap.put("es", "Spanish");
		languagesMap.put("sv", "Swedish");
		languagesMap.put("lt", "Lithuanian");
		languagesMap.put("nl", "Dutch");
		languagesMap.put("lv", "Latvian");
		languagesMap.put("et", "Estonian");
		languagesMap.put("cs", "Czech");
		languagesMap.put("fi", "Finnish");
	}
	
	protected LocaleWizardPage(String pageName) {
		super(pageName);
	}
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		{
			container.setFont(parent.getFont());
			initializeDialogUnits(parent);
			final GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 1;
			gridLayout.makeColumnsEqualWidth = false;
			container.setLayout(gridLayout);
		}
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		createProjectGroup(container);
		// setControl hands the container to the wizard, which needs it before the page can be
		// shown.
		setErrorMessage(null);
		setMessage(null);
		setControl(container);
	}
	

	private void createProjectGroup(final Composite parent) {
		final Group ownerInfo = new Group(parent, SWT.NONE);
		ownerInfo.setText(Messages.LocaleWizardPage_label_0);
		GridLayout gridLayout = new GridLayout();
		gridLayout.makeColumnsEqualWidth = true;
		gridLayout.marginTop = 10;
		gridLayout.marginLeft = 80;
		gridLayout.marginBottom = 10;
		// Two equal-width columns, so the 24 languages fill 12 rows.
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 60;
		ownerInfo.setLayout(gridLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING,  true, false);
		ownerInfo.setLayoutData(gridData);
		int index = 0;
		for(String language_abbr: languagesMap.keySet()){
			String language = languagesMap.get(language_abbr);
			Button button = new Button(ownerInfo, SWT.CHECK);
			button.setText(language);
			// English is always ticked and cannot be unticked; its data is empty so it maps to the
			// default res/values folder.
			if(language_abbr.equals("en")){
				button.setSelection(true);
				button.setEnabled(false);
				button.setData("");
			}else{
				button.setData(language_abbr);
			}
			
			
			buttons[index++] = button;
		}		
		
		setInitialSelection();
	}
	
	/**
	 * A locked, already-installed locale stays ticked, so getSelectedLocales still returns it; the
	 * copy without update then leaves its existing files as they are.
	 */
	public void setInitialSelection(){
		IProject proj = ProjectUtils.getProject();
		
		for(Button bnt: buttons){
			Object obj = bnt.getData();
			if(obj !=null && obj instanceof String){
				IFolder resFolder = proj.getFolder("/res/values-"+obj);
				if(resFolder.exists())	{
					bnt.setSelection(true);
					bnt.setEnabled(false);
				}
			}
		}
	}
	// he also adds iw, no also adds nb
	public List<String> getSelectedLocales(){
		// Walks the buttons in map order, e.g. ticking Hebrew and Norwegian gives ["", "he", "iw",
		// "no", "nb"], with English's empty code first.
		List<String> list = new ArrayList<String>();		
		for(Button button: buttons){
			if(button.getSelection()){
				String lang = (String)button.getData();
				list.add(lang);
				if("he".equals(lang))
					list.add("iw");
				if("no".equals(lang))
					list.add("nb");
			}
		}
		return list;
	}
}
