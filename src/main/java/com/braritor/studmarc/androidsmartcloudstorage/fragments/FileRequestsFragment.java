package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.DownloadQueueData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices.RESTDownloadService;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.filerequests.FileRequest;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.filerequests.FileRequestsAdapter;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.ASCSButton;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Notification;

import java.util.ArrayList;

/**
 * Lists the paths SyncData holds as requested and lets the user queue the selected ones for
 * download. When nothing is requested, the download button is disabled and a card explains why.
 */
public class FileRequestsFragment extends ASCSFragment {
	/**
	 * Static, so every instance shares it. It is true only between onResume and onPause.
	 */
	public static boolean isOnDisplay = false;
	private FileRequestsAdapter fileRequestsAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps fileRequestsAdapter and its selections when the activity is
		// recreated.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    return inflater.inflate(R.layout.fragment_file_requests, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		new Notification(getParentContext(), 2003)
			.cancel();
		
		// Set up file requests adapter
		((ListView) view.findViewById(R.id.file_requests_listview)).setAdapter(getFileRequestsAdapter());
		
		// Fill requests list
		final SyncData syncData = new SyncData(getParentContext());
		// Read once. The same list fills the adapter and decides below whether the empty-state
		// card is shown.
		final ArrayList<String> requestedPaths = syncData.getRequestedPaths();
		
		// A retained adapter already holds the requests and their selections when the view is
		// created again, so it is filled only once.
		if (getFileRequestsAdapter().getCount() == 0) {
			for (String path : requestedPaths) {
				getFileRequestsAdapter().addFile(new FileRequest(path));
			}
		}
		
		final LinearLayout main = view.findViewById(R.id.main_layout);
		final ASCSButton fileRequestsDownloadButton = new ASCSButton(getParentContext(), main, getString(R.string.file_requests_download));
		fileRequestsDownloadButton.getButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View button) {
						// Disabled at once so a second tap cannot start another background pass
						// while the first is running.
						button.setEnabled(false);
						
						final Card downloadCard = new Card(getParentContext(), main, 0);
						downloadCard.addTitle(getString(R.string.file_requests_download));
						downloadCard.addLoadingText(getString(R.string.file_requests_preparing_for_download), true);
						
						// Execute in background so as not to block UI thread
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
								// Store the selected files to download queue
								DownloadQueueData downloadQueue = new DownloadQueueData(getParentContext());
								
								// Every listed path is unmarked as requested, including paths the
								// user did not select for download.
								for (FileRequest fileRequest : getFileRequestsAdapter().getFileRequests()) {
									if (fileRequest.isDownload()) {
										downloadQueue.insertPath(fileRequest.getPath());
									}
									
									syncData.setAsRequested(fileRequest.getPath(), false);
								}
								
								// Start downloading
								// Enqueued only after every selected path is inserted, so the
								// service sees the complete queue.
								RESTDownloadService.enqueueWork(getParentContext(), new Intent());
								
								// Called from the background thread. The screen closes once the
								// work is queued, unless the user has already left it.
								Activity activity = getActivity();
								if (activity != null)
									activity.finish();
							}
						});
					}
				});
		
		if (requestedPaths.size() == 0) {
			fileRequestsDownloadButton.getButton().setEnabled(false);
			final Card noFilesCard = new Card(getParentContext(), main, 0);
			noFilesCard.addTitle(getString(R.string.space_alert_no_files_found));
			
			noFilesCard.addText(getString(R.string.file_requests_no_requests_text));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Remember that this fragment is on display
		isOnDisplay = true;
		
		getActionBar().setTitle(getString(R.string.file_requests));
		getActionBar().setDisplayHomeAsUpEnabled(false);
	}
	
	@Override
	public void onPause() {
		// Remember that this fragment is no longer on display
		isOnDisplay = false;
		
		super.onPause();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.space_alert_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.action_cancel:
				getActivity().finish();
				return true;
		}
		
		// If we got here, the user's action was not recognized
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Created lazily so the list view and the click handler share one adapter.
	 */
	private FileRequestsAdapter getFileRequestsAdapter() {
		if (fileRequestsAdapter == null) {
			fileRequestsAdapter = new FileRequestsAdapter(getParentContext());
		}
		
		return fileRequestsAdapter;
	}
}
