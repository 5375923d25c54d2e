package com.galtalin;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.galtalin.audio.data.AudioDataCache;
import com.galtalin.player.AudioPlayerController;
import com.galtalin.view.AboutFragment;
import com.galtalin.view.AudioHandlerFragment;
import com.galtalin.view.EditorFragment;
import com.galtalin.view.InfoFragment;
import com.galtalin.view.dialogs.RingtoneSavedDialog;
import com.galtalin.view.fragments.BaseFragment;

/**
 * Host of the older version's sections. The launch intent's extras are the section's arguments
 * and name it under "BaseFragment.ARG_SECTION_NUMBER" (About when absent). A ringtone saved in the
 * older editor opens there when the saved dialog's Yes is tapped.
 */
public class MainActivity extends AppCompatActivity implements RingtoneSavedDialog.RingtoneSavedListener {
    private static final String AUDIO_HANDLER = "audioHandler";
    // Loaded sounds the older editor opens again without loading; kept for the activity's life.
    private final AudioDataCache modelCache = new AudioDataCache();
    private BaseFragment currentFragment;
    // A section waiting for its permissions; shown when handlePermissionResult grants them.
    private BaseFragment pendingFragment;
    private View.OnClickListener navigationClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so a recreated activity finds the same player by its tag.
        if (getSupportFragmentManager().findFragmentByTag(AUDIO_HANDLER) == null) {
            getSupportFragmentManager().beginTransaction().add(new AudioHandlerFragment(), AUDIO_HANDLER).commitNow();
        }
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            showSection(extras == null ? 4 : extras.getInt("BaseFragment.ARG_SECTION_NUMBER", 4), extras);
        }
    }

    public void showSection(int section) {
        showSection(section, null);
    }

    private void showSection(int section, Bundle args) {
        // Section 3 is the older editor; About is section 4.
        BaseFragment fragment = section == 3 ? new EditorFragment() : new AboutFragment();
        Bundle fragmentArgs = args == null ? new Bundle() : new Bundle(args);
        fragment.putSectionArgs(fragmentArgs);
        fragment.setArguments(fragmentArgs);
        pendingFragment = null;
        if (fragment.checkPermissions(this)) {
            show(fragment, false);
        } else {
            pendingFragment = fragment;
        }
    }

    @Override
    public void onOpenRingtone(String fileUrl) {
        // fileUrl is the saved ringtone's media store uri; its row gives the title.
        Bundle args = new Bundle();
        args.putString("fileUrl", fileUrl);
        args.putString("title", ((App) getApplication()).getDatabase().getRingtoneDao()
                .findById(ContentUris.parseId(Uri.parse(fileUrl))).getTitle());
        showSection(3, args);
    }

    @Override
    public void onDismissed() {
    }

    public void showInfo(String title, CharSequence info) {
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putCharSequence("info", info);
        fragment.putSectionArgs(args);
        fragment.setArguments(args);
        show(fragment, true);
    }

    private void show(BaseFragment fragment, boolean addToBackStack) {
        if (currentFragment != null) {
            currentFragment.onHide();
        }
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction().replace(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public AudioDataCache getModelCache() {
        return modelCache;
    }

    public AudioPlayerController getAudioPlayer() {
        return (AudioPlayerController) getSupportFragmentManager().findFragmentByTag(AUDIO_HANDLER);
    }

    /**
     * Goes to the shown section's return section, or else back as the back key does.
     */
    public void navigateBack() {
        if (currentFragment == null || !currentFragment.navigateToReturnSection()) {
            onBackPressed();
        }
    }

    public void onFragmentAttached(BaseFragment fragment) {
        currentFragment = fragment;
    }

    public void onFragmentActivityCreated(BaseFragment fragment) {
        // Also runs when a section comes back from the back stack.
        currentFragment = fragment;
        setTitle(fragment.getTitle());
        navigationClickListener = fragment.getNavigationClickListener();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(navigationClickListener != null);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (currentFragment != null) {
            currentFragment.addMenuItems(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && navigationClickListener != null) {
            // The action bar's navigation button has no view of its own to pass.
            navigationClickListener.onClick(null);
            return true;
        } else if (item.getItemId() == R.id.menu_about) {
            showSection(4);
            return true;
        } else if (item.getItemId() == R.id.menu_go_to_my_ringtones) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (pendingFragment != null && pendingFragment.handlePermissionResult(requestCode, permissions, grantResults)) {
            show(pendingFragment, false);
            pendingFragment = null;
        }
    }
}
