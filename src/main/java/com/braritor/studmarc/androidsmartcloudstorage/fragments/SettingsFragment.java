/*
 * Builds the settings screen as a column of buttons and cards in the main layout. Clickable cards
 * open sub-screens through loadFragment. Switch cards write their preference to UserData as soon
 * as they are toggled and confirm it with a toast. Buttons start the drop-folder download or the
 * tutorial activity. The fragment is retained, and its Google Drive helper is created lazily on
 * first need and then reused, so permission and activity results are routed to one helper instance
 * for the fragment's lifetime.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.activities.MainActivity;
import com.braritor.studmarc.androidsmartcloudstorage.activities.TutorialActivity;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.googledrive.GoogleDriveREST;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSButton;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.icontoast.IconToast;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper.RuntimePermissionHelper;

public class SettingsFragment extends ASCSFragment {
	/**
	 * Built lazily by getGoogleDriveRESTHandle and survives activity recreation because the
	 * fragment instance is retained.
	 */
	private GoogleDriveREST googleDriveREST;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps googleDriveREST alive when the activity is recreated, so a later Play services or
		// permission result is handled by the same helper.
		setRetainInstance(true);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    return inflater.inflate(R.layout.fragment_base, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Set up individual settings
		LinearLayout main = view.findViewById(R.id.main_layout);
		
		new ASCSButton(getParentContext(), main, getString(R.string.settings_download_drop_folder))
			.getButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Start the download and notify user
					ASCSGlobals.startDropFolderDownload(getParentContext());
					// The toast only confirms that the request was made. startDropFolderDownload
					// runs first, and its outcome is not checked here.
					Toast.makeText(getParentContext(), getString(R.string.settings_download_drop_folder_text), Toast.LENGTH_SHORT).show();
				}
			});
		
		// setClickable returns the card, so the call is chained and its result stored. Each
		// navigation card below repeats this pattern and opens its sub-screen with loadFragment.
		Card watchedFoldersCard = new Card(getParentContext(), main).setClickable(true);
		
		watchedFoldersCard.addTitle(getString(R.string.settings_watched_folders));
		watchedFoldersCard.addText(getString(R.string.settings_watched_folders_description));
		
		watchedFoldersCard.getCard().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFragment(new WatchedFoldersFragment(), MainActivity.FRAGMENT_WATCHED_FOLDERS, true, true);
			}
		});
		
		Card exemptedFileTypesCard = new Card(getParentContext(), main).setClickable(true);
		
		exemptedFileTypesCard.addTitle(getString(R.string.settings_exempted_file_types));
		exemptedFileTypesCard.addText(getString(R.string.settings_exempted_file_types_description));
		
		exemptedFileTypesCard.getCard().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFragment(new ExemptedFileTypesFragment(), MainActivity.FRAGMENT_EXEMPTED_FILE_TYPES, true, true);
			}
		});
		
		Card storageOverviewCard = new Card(getParentContext(), main).setClickable(true);
		
		storageOverviewCard.addTitle(getString(R.string.storage_overview));
		storageOverviewCard.addText(getString(R.string.settings_storage_overview_description));
		
		storageOverviewCard.getCard().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFragment(new StorageOverviewFragment(), MainActivity.FRAGMENT_STORAGE_OVERVIEW, true, true);
			}
		});
		
		Card spaceAlertCard = new Card(getParentContext(), main).setClickable(true);
		
		spaceAlertCard.addTitle(getString(R.string.settings_space_alert));
		spaceAlertCard.addText(getString(R.string.settings_space_alert_description));
		
		spaceAlertCard.getCard().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFragment(new SpaceAlertSettingsFragment(), MainActivity.FRAGMENT_SPACE_ALERT_SETTINGS, true, true);
			}
		});
		
		Card showUploadNotificationsCard = new Card(getParentContext(), main);
		
		// The switch starts from the stored value, which defaults to true if the key was never
		// saved. The listener saves each toggle at once, with no separate save step.
		showUploadNotificationsCard.addBooleanTitle(getString(R.string.settings_show_upload_notification), UserData.getBoolean(UserData.TAG_SHOW_UPLOAD_NOTIFICATIONS, true), true, new Card.OnSwitchListener() {
			@Override
			public void onSwitch(boolean isChecked, Switch theSwitch) {
				UserData.save(UserData.TAG_SHOW_UPLOAD_NOTIFICATIONS, isChecked);
				
				showSettingsUpdatedToast();
			}
		});
		
		showUploadNotificationsCard.addText(getString(R.string.settings_show_upload_notification_description));
		
		Card allowUseOfMobileNetworkCard = new Card(getParentContext(), main);
		
		// Defaults to false when the key was never saved, so mobile network use stays off until
		// the user turns it on.
		allowUseOfMobileNetworkCard.addBooleanTitle(getString(R.string.settings_allow_use_of_mobile_network), UserData.getBoolean(UserData.TAG_ALLOW_USE_OF_MOBILE_NETWORK, false), true, new Card.OnSwitchListener() {
			@Override
			public void onSwitch(boolean isChecked, Switch theSwitch) {
				UserData.save(UserData.TAG_ALLOW_USE_OF_MOBILE_NETWORK, isChecked);
				
				showSettingsUpdatedToast();
			}
		});
		
		allowUseOfMobileNetworkCard.addText(getString(R.string.settings_allow_use_of_mobile_network_description));
		
		Card allowStatisticsUploadCard = new Card(getParentContext(), main);
		
		// The initial state is read through ASCSGlobals rather than from UserData directly, while
		// the listener writes UserData.TAG_ALLOW_UPLOAD_OF_STATISTICS.
		allowStatisticsUploadCard.addBooleanTitle(getString(R.string.settings_allow_statistics_upload), ASCSGlobals.isAllowedToUploadStatistics(), true, new Card.OnSwitchListener() {
			@Override
			public void onSwitch(boolean isChecked, Switch theSwitch) {
				// Turning the upload off shows long plead toasts before the value is saved.
				// Turning it on shows only the settings-updated toast.
				if (!isChecked) {
					Toast.makeText(getParentContext(), getString(R.string.settings_allow_statistics_upload_plead), Toast.LENGTH_LONG).show();
					Toast.makeText(getParentContext(), getString(R.string.settings_allow_statistics_upload_plead), Toast.LENGTH_LONG).show();
				}
				
				UserData.save(UserData.TAG_ALLOW_UPLOAD_OF_STATISTICS, isChecked);
				
				showSettingsUpdatedToast();
			}
		});
		
		allowStatisticsUploadCard.addText(getString(R.string.settings_allow_statistics_upload_description));
		
		new ASCSButton(getParentContext(), main, getString(R.string.tutorial))
			.getButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getParentContext().startActivity(new Intent(getParentContext(), TutorialActivity.class));
				}
			});
		
		Card bugReportCard = new Card(getParentContext(), main).setClickable(true);
		
		bugReportCard.addTitle(getString(R.string.bug_report));
		bugReportCard.addText(getString(R.string.settings_bug_report_description));
		
		bugReportCard.getCard().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadFragment(new BugReportFragment(), MainActivity.FRAGMENT_BUG_REPORT, true, true);
			}
		});
		
		Card uninstallCard = new Card(getParentContext(), main).setClickable(true);
		
		uninstallCard.addTitle(getString(R.string.settings_uninstall));
		uninstallCard.addText(getString(R.string.settings_uninstall_description));
		
		uninstallCard.getCard().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadFragment(new UninstallFragment(), MainActivity.FRAGMENT_UNINSTALL, true, true);
			}
		});
	}
	
	/**
	 * Shared confirmation for every switch card: a short toast with the save icon.
	 */
	private void showSettingsUpdatedToast() {
		IconToast.makeText(getParentContext(),
			getString(R.string.settings_updated),
			R.drawable.ic_action_save,
			Toast.LENGTH_SHORT)
			.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result of the Google Play services resolution
		if (requestCode == 1005) {
			// If the resolution did not end with RESULT_OK, a long error toast is shown and no
			// reconnect is tried. Request codes other than 1005 are left to the superclass call
			// above.
			if (resultCode != Activity.RESULT_OK) {
				Toast.makeText(getParentContext(), getString(R.string.google_drive_rest_play_services_error), Toast.LENGTH_LONG).show();
			} else {
				// Retry connecting now that the problem is resolved
				getGoogleDriveRESTHandle().tryConnectToGoogleDrive();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each request code sends the result to a different handler: 1001 to this fragment and
		// 1006 to the Drive helper. Other codes are ignored.
		switch(requestCode) {
			case 1001:
				RuntimePermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
				break;
			case 1006:
				// getGoogleDriveRESTHandle creates the helper if it does not exist yet, so the
				// result always has a receiver.
				RuntimePermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, getGoogleDriveRESTHandle());
				break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume because screens opened from here, such as InformationFragment, set
		// their own title on the shared action bar.
		getActionBar().setTitle(getString(R.string.settings));
		getActionBar().setDisplayHomeAsUpEnabled(false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes any items already in the menu before inflating this screen's menu, so items from
		// other menus do not stay in the bar.
		menu.clear();
		inflater.inflate(R.menu.settings_menu, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is prepared, the info icon is tinted with a fixed color and then set
		// on the action_information item.
		Drawable info = ContextCompat.getDrawable(getParentContext(), R.drawable.ic_action_info);
		info.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
		
		menu.findItem(R.id.action_information).setIcon(info);
		
		// Invalidate menu to update the icon of the items
		getActivity().invalidateOptionsMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.action_information:
				// Opens the information screen. Unrecognized items fall through to the superclass.
				loadFragment(new InformationFragment(), MainActivity.FRAGMENT_INFORMATION, true, true);	
				return true;
		}
		
		// If we got here, the user's action was not recognized
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Lazy getter, because the helper needs both the context and the activity, and the activity is
	 * available only once the fragment is attached.
	 */
	private GoogleDriveREST getGoogleDriveRESTHandle() {
		if (googleDriveREST == null) {
			googleDriveREST = new GoogleDriveREST(getParentContext(), getActivity());
		}
		
		return googleDriveREST;
	}
}
