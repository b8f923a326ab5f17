package com.mivorio.dev886230.app1016270;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the player screens: installs the screen's layout and its toolbar, offers the Up
 * navigation to a parent screen, and shows an interstitial ad once the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
  private InterstitialHelperBase interstitialHelper;

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
      }
    }
    this.interstitialHelper = AdLoader.getInterstitialHelper(this);
    this.interstitialHelper.initializeInterstitial(this);
  }

  @Override
  protected void onPostCreate(Bundle bundle)
  {
    super.onPostCreate(bundle);
    // Ads are loaded only once the screen's own onCreate has set up its views.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          onDelayedAdLoad();
        }
      }
    });
  }

  @Override
  protected void onDestroy()
  {
    if (this.interstitialHelper != null) {
      this.interstitialHelper.destroyInterstitial();
    }
    super.onDestroy();
  }

  /** Installs the screen's layout; called from onCreate before anything looks up a view. */
  protected abstract void setContentView();

  protected void setToolbarTitle(int resId)
  {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(resId);
    } else {
      setTitle(resId);
    }
  }

  /** The menu is already inflated by the caller; addDefaultItems adds nothing here. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
  {
    return super.onCreateOptionsMenu(menu);
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected boolean isParentReachable()
  {
    return false;
  }

  public String[] getParentClassNamesArray()
  {
    return new String[0];
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
  }

  /** Called once the screen is up: shows the interstitial if one has loaded. */
  public void onDelayedAdLoad()
  {
    if (this.interstitialHelper != null && this.interstitialHelper.isInterstitialLoaded()) {
      this.interstitialHelper.showInterstitial(this);
    }
  }

  protected String getActivityTitleForAnalytics()
  {
    return String.valueOf(getTitle());
  }

  protected String getActivityTypeForAnalytics()
  {
    return "";
  }

  @Override
  public boolean onSupportNavigateUp()
  {
    Class<?> parent = ParentChecker.findParent(this);
    if (parent == null || isDetailActivity()) {
      finish();
      return true;
    }
    Intent intent = new Intent(this, parent);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    finish();
    return true;
  }

  /** Tells whether a screen has a parent screen to go Up to. */
  public static class ParentChecker
  {
    public boolean isReachable(Activity activity, String style)
    {
      return findParent(activity) != null;
    }

    static Class<?> findParent(Activity activity)
    {
      if (!(activity instanceof MivorioActivity)) {
        return null;
      }
      for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
        if (!name.equals(activity.getClass().getName())) {
          try {
            return Class.forName(name);
          } catch (ClassNotFoundException e) {
            // not part of this build; try the next one
          }
        }
      }
      return null;
    }
  }
}
