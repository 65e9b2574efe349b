/*
 * Shows the exempted file types as a radio list on one card, with a button that removes the
 * checked type and a text field with a button that adds a typed one. showFileTypes builds the
 * whole page from the stored data. The data object and the list it loads are captured by both
 * click handlers, so the checked button's position indexes that same list. Every add or remove
 * goes through applyChange, which starts the garbage collector and then calls showFileTypes again
 * to redraw from the stored data.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.fileobserver.GarbageCollectorService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.exemptedfiletypes.ExemptedFileTypesData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSButton;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSEditText;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.icontoast.IconToast;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the file types that are not mirrored and lets the user add and remove them. The garbage
 * collector applies every change.
 */
public class ExemptedFileTypesFragment extends ASCSFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        showFileTypes((LinearLayout) view.findViewById(R.id.main_layout));
    }

    private void showFileTypes(final LinearLayout main) {
        // Clears the layout first, because showFileTypes runs again after each change and would
        // otherwise add a second set of cards below the first.
        main.removeAllViews();
        final ExemptedFileTypesData exemptedFileTypesData = new ExemptedFileTypesData(getParentContext());
        final ArrayList<String> fileTypes = exemptedFileTypesData.getAllExemptedFileTypes();

        Card fileTypesCard = new Card(getParentContext(), main);
        fileTypesCard.addTitle(getString(R.string.settings_exempted_file_types));
        if (fileTypes.isEmpty())
            fileTypesCard.addText(getString(R.string.exempted_file_types_none));
        // The buttons are made in list order, so a button's child index in the group is the index
        // of its type in fileTypes. An empty list gives a group without buttons.
        final RadioGroup fileTypesGroup = fileTypesCard.addRadioGroup(fileTypes.toArray(new String[0]));

        ASCSButton removeButton = new ASCSButton(getParentContext(), main, getString(R.string.exempted_file_types_remove));
        // With nothing to remove the button is disabled, so its handler only runs when the list
        // has entries.
        removeButton.getButton().setEnabled(!fileTypes.isEmpty());
        removeButton.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no button checked the id is -1, no child is found, and the index comes out
                // as -1.
                int index = fileTypesGroup.indexOfChild(fileTypesGroup.findViewById(fileTypesGroup.getCheckedRadioButtonId()));
                if (index < 0) {
                    Toast.makeText(getParentContext(), getString(R.string.exempted_file_types_choose_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                // fileTypes belongs to the same build as the buttons, so the index picks the type
                // that was shown.
                exemptedFileTypesData.removeExemptedFileType(fileTypes.get(index));
                applyChange(main);
            }
        });

        final ASCSEditText fileTypeEditText = new ASCSEditText(getParentContext(), main, getString(R.string.exempted_file_types_hint));
        new ASCSButton(getParentContext(), main, getString(R.string.exempted_file_types_add)).getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ".PDF" and "pdf" are the same type.
                String fileType = fileTypeEditText.getEditText().getText().toString().trim().replaceFirst("^\\.+", "").toLowerCase(Locale.ENGLISH);
                // Input "  ..PDF " becomes "pdf": it is trimmed, every leading dot is stripped and
                // the rest is lowercased with the English locale, so the result does not depend on
                // the device language. A lone "." ends empty and is refused here.
                if (fileType.isEmpty()) {
                    Toast.makeText(getParentContext(), getString(R.string.exempted_file_types_empty_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                exemptedFileTypesData.insertExemptedFileType(fileType);
                applyChange(main);
            }
        });
    }

    private void applyChange(LinearLayout main) {
        // The flag is set before the collector is started, so it is already true when the run
        // begins.
        GarbageCollectorService.setDirtyFlag(true);
        ASCSGlobals.startGarbageCollector(getParentContext());
        IconToast.makeText(getParentContext(), getString(R.string.database_updated), R.drawable.ic_action_save, Toast.LENGTH_SHORT).show();
        // Redraws from the stored data, which shows the change and clears the checked button.
        showFileTypes(main);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the title again on each resume, as the action bar is shared with the other pages.
        getActionBar().setTitle(getString(R.string.settings_exempted_file_types));
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
