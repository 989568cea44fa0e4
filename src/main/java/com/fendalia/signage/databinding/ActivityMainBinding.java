/*
 * Gives typed, non-null references to the views of the activity_main layout, so other code reads
 * each view through a final field instead of looking up ids. Either inflate method builds the
 * layout and passes its root to bind. bind looks up each required id below that root in a fixed
 * order, and only when every id is found does it hand them all to the private constructor. The
 * first id it cannot find stops the search and raises a NullPointerException that names that
 * resource, so a binding is either complete or never created.
 */
package com.fendalia.signage.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendalia.signage.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Holds the same object as rootContainer. It stays private because getRoot is how the
   * ViewBinding contract reaches it. It is typed as FrameLayout because bind casts the root to
   * that type before building the binding.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * bind checks this id first. If the layout lacks it, the error names bootProgressBar even when
   * later ids are missing too.
   */
  @NonNull
  public final ProgressBar bootProgressBar;

  /**
   * Like every public field here, this is set exactly once by the constructor and is never null,
   * because bind builds no binding while any id is unresolved.
   */
  @NonNull
  public final TextView bootProgressText;

  @NonNull
  public final TextView bootStatusText;

  @NonNull
  public final LinearLayout brandHeader;

  @NonNull
  public final TextView brandingDetailsText;

  @NonNull
  public final ImageView brandingLogoView;

  @NonNull
  public final LinearLayout brandingView;

  /**
   * The view under this id must be a ScrollView. findChildViewById returns a generic type that is
   * cast on assignment in bind, so a different widget here throws ClassCastException instead of
   * the missing-view error.
   */
  @NonNull
  public final ScrollView controlsScrollView;

  @NonNull
  public final Button dashboardAboutButton;

  @NonNull
  public final Button dashboardCloseButton;

  @NonNull
  public final TextView dashboardConnectionText;

  @NonNull
  public final TextView dashboardDeviceIdText;

  @NonNull
  public final Button dashboardDeviceInfoButton;

  @NonNull
  public final LinearLayout dashboardDrawer;

  @NonNull
  public final Button dashboardNetworkButton;

  @NonNull
  public final TextView dashboardNetworkCard;

  @NonNull
  public final Button dashboardPlaybackButton;

  @NonNull
  public final TextView dashboardPlayerCard;

  @NonNull
  public final Button dashboardSettingsButton;

  @NonNull
  public final TextView dashboardStatusText;

  @NonNull
  public final LinearLayout dashboardSummaryRow;

  @NonNull
  public final Button dashboardSyncButton;

  @NonNull
  public final Button dashboardSystemButton;

  @NonNull
  public final Button dashboardUsbButton;

  @NonNull
  public final LinearLayout displayModeContainer;

  @NonNull
  public final RadioButton displayModeCrop;

  @NonNull
  public final RadioButton displayModeFit;

  /**
   * The group and its three RadioButtons (crop, fit, stretch) are bound as separate fields, so
   * callers can reach either the group or one button directly.
   */
  @NonNull
  public final RadioGroup displayModeGroup;

  @NonNull
  public final RadioButton displayModeStretch;

  @NonNull
  public final TextView drawerDeviceIdText;

  @NonNull
  public final Button goToPlaybackButton;

  @NonNull
  public final FrameLayout layoutZoneContainer;

  /**
   * Bound as an EditText, so callers can read and change its editable text without casting.
   */
  @NonNull
  public final EditText localUploadPinInput;

  @NonNull
  public final TextView localUploadUrlText;

  @NonNull
  public final TextView macIdText;

  @NonNull
  public final LinearLayout mainContent;

  /**
   * modeGroup, modeOffline and modeOnline are separate fields, each found by its own id. Looking
   * up one does not imply the others exist; bind checks each of them.
   */
  @NonNull
  public final RadioGroup modeGroup;

  @NonNull
  public final RadioButton modeOffline;

  @NonNull
  public final RadioButton modeOnline;

  @NonNull
  public final LinearLayout offlineControlsContainer;

  @NonNull
  public final LinearLayout onlineControlsContainer;

  @NonNull
  public final Button openAutoStartSettingsButton;

  @NonNull
  public final Button openDeviceSettingsButton;

  @NonNull
  public final TextView pairingCodeText;

  @NonNull
  public final ImageView pairingQrImage;

  @NonNull
  public final ImageView playbackImageView;

  @NonNull
  public final TextView playbackInfoText;

  @NonNull
  public final FrameLayout playbackSurface;

  /**
   * The view under playbackVideoView must be a TextureView or a subclass of it, or the cast in
   * bind fails.
   */
  @NonNull
  public final TextureView playbackVideoView;

  /**
   * A WebView field. Any layout providing this id must put a WebView, or a subclass of it, there.
   */
  @NonNull
  public final WebView playbackWebView;

  @NonNull
  public final TextView playerStatusCard;

  @NonNull
  public final Button registerDeviceButton;

  @NonNull
  public final TextView registrationStatusText;

  /**
   * This is the root view itself, not a child. bind casts rootView instead of searching for it, so
   * this field and getRoot return the same FrameLayout.
   */
  @NonNull
  public final FrameLayout rootContainer;

  @NonNull
  public final Button saveLocalUploadPinButton;

  @NonNull
  public final Button saveUsbFolderButton;

  @NonNull
  public final RadioButton screenOrientation270;

  @NonNull
  public final RadioButton screenOrientationAuto;

  @NonNull
  public final LinearLayout screenOrientationContainer;

  /**
   * Like displayModeGroup, this group sits beside separately bound RadioButtons, one of which is
   * screenOrientation270.
   */
  @NonNull
  public final RadioGroup screenOrientationGroup;

  @NonNull
  public final RadioButton screenOrientationLandscape;

  @NonNull
  public final RadioButton screenOrientationPortrait;

  @NonNull
  public final Button selectUsbFolderButton;

  @NonNull
  public final TextView settingsHelpText;

  @NonNull
  public final Button startLocalPlaybackButton;

  @NonNull
  public final Button startServiceButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final Button stopLocalPlaybackButton;

  @NonNull
  public final Button syncButton;

  @NonNull
  public final TextView syncStatusCard;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final Button toggleWatchdogButton;

  @NonNull
  public final TextView usbFolderHelpText;

  @NonNull
  public final EditText usbFolderNameInput;

  @NonNull
  public final TextView usbSyncAutoText;

  @NonNull
  public final LinearLayout volumeContainer;

  /**
   * Bound as a SeekBar; volumeValueText is a separate TextView beside it.
   */
  @NonNull
  public final SeekBar volumeSeekBar;

  /**
   * bind looks up this id last. It is reached, and reported if missing, only when every earlier id
   * was found.
   */
  @NonNull
  public final TextView volumeValueText;

  /**
   * Private, so bind is the only way to create a binding. Many parameters share a type (dozens of
   * TextViews and Buttons), so if two of them are passed in swapped order the code still compiles
   * but binds the wrong views.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar bootProgressBar,
      @NonNull TextView bootProgressText, @NonNull TextView bootStatusText,
      @NonNull LinearLayout brandHeader, @NonNull TextView brandingDetailsText,
      @NonNull ImageView brandingLogoView, @NonNull LinearLayout brandingView,
      @NonNull ScrollView controlsScrollView, @NonNull Button dashboardAboutButton,
      @NonNull Button dashboardCloseButton, @NonNull TextView dashboardConnectionText,
      @NonNull TextView dashboardDeviceIdText, @NonNull Button dashboardDeviceInfoButton,
      @NonNull LinearLayout dashboardDrawer, @NonNull Button dashboardNetworkButton,
      @NonNull TextView dashboardNetworkCard, @NonNull Button dashboardPlaybackButton,
      @NonNull TextView dashboardPlayerCard, @NonNull Button dashboardSettingsButton,
      @NonNull TextView dashboardStatusText, @NonNull LinearLayout dashboardSummaryRow,
      @NonNull Button dashboardSyncButton, @NonNull Button dashboardSystemButton,
      @NonNull Button dashboardUsbButton, @NonNull LinearLayout displayModeContainer,
      @NonNull RadioButton displayModeCrop, @NonNull RadioButton displayModeFit,
      @NonNull RadioGroup displayModeGroup, @NonNull RadioButton displayModeStretch,
      @NonNull TextView drawerDeviceIdText, @NonNull Button goToPlaybackButton,
      @NonNull FrameLayout layoutZoneContainer, @NonNull EditText localUploadPinInput,
      @NonNull TextView localUploadUrlText, @NonNull TextView macIdText,
      @NonNull LinearLayout mainContent, @NonNull RadioGroup modeGroup,
      @NonNull RadioButton modeOffline, @NonNull RadioButton modeOnline,
      @NonNull LinearLayout offlineControlsContainer,
      @NonNull LinearLayout onlineControlsContainer,
      @NonNull Button openAutoStartSettingsButton, @NonNull Button openDeviceSettingsButton,
      @NonNull TextView pairingCodeText, @NonNull ImageView pairingQrImage,
      @NonNull ImageView playbackImageView, @NonNull TextView playbackInfoText,
      @NonNull FrameLayout playbackSurface, @NonNull TextureView playbackVideoView,
      @NonNull WebView playbackWebView, @NonNull TextView playerStatusCard,
      @NonNull Button registerDeviceButton, @NonNull TextView registrationStatusText,
      @NonNull FrameLayout rootContainer, @NonNull Button saveLocalUploadPinButton,
      @NonNull Button saveUsbFolderButton, @NonNull RadioButton screenOrientation270,
      @NonNull RadioButton screenOrientationAuto,
      @NonNull LinearLayout screenOrientationContainer,
      @NonNull RadioGroup screenOrientationGroup,
      @NonNull RadioButton screenOrientationLandscape,
      @NonNull RadioButton screenOrientationPortrait, @NonNull Button selectUsbFolderButton,
      @NonNull TextView settingsHelpText, @NonNull Button startLocalPlaybackButton,
      @NonNull Button startServiceButton, @NonNull TextView statusText,
      @NonNull Button stopLocalPlaybackButton, @NonNull Button syncButton,
      @NonNull TextView syncStatusCard, @NonNull TextView titleText,
      @NonNull Button toggleWatchdogButton, @NonNull TextView usbFolderHelpText,
      @NonNull EditText usbFolderNameInput, @NonNull TextView usbSyncAutoText,
      @NonNull LinearLayout volumeContainer, @NonNull SeekBar volumeSeekBar,
      @NonNull TextView volumeValueText) {
    // Each parameter goes into the field of the same name. Nothing checks them here; correctness
    // depends on bind passing its arguments in exactly the declared order.
    this.rootView = rootView;
    this.bootProgressBar = bootProgressBar;
    this.bootProgressText = bootProgressText;
    this.bootStatusText = bootStatusText;
    this.brandHeader = brandHeader;
    this.brandingDetailsText = brandingDetailsText;
    this.brandingLogoView = brandingLogoView;
    this.brandingView = brandingView;
    this.controlsScrollView = controlsScrollView;
    this.dashboardAboutButton = dashboardAboutButton;
    this.dashboardCloseButton = dashboardCloseButton;
    this.dashboardConnectionText = dashboardConnectionText;
    this.dashboardDeviceIdText = dashboardDeviceIdText;
    this.dashboardDeviceInfoButton = dashboardDeviceInfoButton;
    this.dashboardDrawer = dashboardDrawer;
    this.dashboardNetworkButton = dashboardNetworkButton;
    this.dashboardNetworkCard = dashboardNetworkCard;
    this.dashboardPlaybackButton = dashboardPlaybackButton;
    this.dashboardPlayerCard = dashboardPlayerCard;
    this.dashboardSettingsButton = dashboardSettingsButton;
    this.dashboardStatusText = dashboardStatusText;
    this.dashboardSummaryRow = dashboardSummaryRow;
    this.dashboardSyncButton = dashboardSyncButton;
    this.dashboardSystemButton = dashboardSystemButton;
    this.dashboardUsbButton = dashboardUsbButton;
    this.displayModeContainer = displayModeContainer;
    this.displayModeCrop = displayModeCrop;
    this.displayModeFit = displayModeFit;
    this.displayModeGroup = displayModeGroup;
    this.displayModeStretch = displayModeStretch;
    this.drawerDeviceIdText = drawerDeviceIdText;
    this.goToPlaybackButton = goToPlaybackButton;
    this.layoutZoneContainer = layoutZoneContainer;
    this.localUploadPinInput = localUploadPinInput;
    this.localUploadUrlText = localUploadUrlText;
    this.macIdText = macIdText;
    this.mainContent = mainContent;
    this.modeGroup = modeGroup;
    this.modeOffline = modeOffline;
    this.modeOnline = modeOnline;
    this.offlineControlsContainer = offlineControlsContainer;
    this.onlineControlsContainer = onlineControlsContainer;
    this.openAutoStartSettingsButton = openAutoStartSettingsButton;
    this.openDeviceSettingsButton = openDeviceSettingsButton;
    this.pairingCodeText = pairingCodeText;
    this.pairingQrImage = pairingQrImage;
    this.playbackImageView = playbackImageView;
    this.playbackInfoText = playbackInfoText;
    this.playbackSurface = playbackSurface;
    this.playbackVideoView = playbackVideoView;
    this.playbackWebView = playbackWebView;
    this.playerStatusCard = playerStatusCard;
    this.registerDeviceButton = registerDeviceButton;
    this.registrationStatusText = registrationStatusText;
    this.rootContainer = rootContainer;
    this.saveLocalUploadPinButton = saveLocalUploadPinButton;
    this.saveUsbFolderButton = saveUsbFolderButton;
    this.screenOrientation270 = screenOrientation270;
    this.screenOrientationAuto = screenOrientationAuto;
    this.screenOrientationContainer = screenOrientationContainer;
    this.screenOrientationGroup = screenOrientationGroup;
    this.screenOrientationLandscape = screenOrientationLandscape;
    this.screenOrientationPortrait = screenOrientationPortrait;
    this.selectUsbFolderButton = selectUsbFolderButton;
    this.settingsHelpText = settingsHelpText;
    this.startLocalPlaybackButton = startLocalPlaybackButton;
    this.startServiceButton = startServiceButton;
    this.statusText = statusText;
    this.stopLocalPlaybackButton = stopLocalPlaybackButton;
    this.syncButton = syncButton;
    this.syncStatusCard = syncStatusCard;
    this.titleText = titleText;
    this.toggleWatchdogButton = toggleWatchdogButton;
    this.usbFolderHelpText = usbFolderHelpText;
    this.usbFolderNameInput = usbFolderNameInput;
    this.usbSyncAutoText = usbSyncAutoText;
    this.volumeContainer = volumeContainer;
    this.volumeSeekBar = volumeSeekBar;
    this.volumeValueText = volumeValueText;
  }

  /**
   * Narrows the return type of ViewBinding.getRoot to FrameLayout, so callers get the concrete
   * container without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false. The inflated root is left unattached, and since no parent
    // supplies LayoutParams, the root's own layout_ attributes get no parent to resolve them.
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must not be null, because the addView call
   * below uses it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the inflater returns the layout's own root
    // rather than parent. When a parent is given, it only supplies the LayoutParams for that root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching by hand after inflation keeps root pointing at the layout root, which bind needs
    // as its starting point.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView. If an id is missing, the exception comes after the root has
    // already joined parent.
    return bind(root);
  }

  /**
   * Accepts any view tree, not only one built by inflate. It succeeds when rootView is a
   * FrameLayout and every required id is found below it with a matching type.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id so the error can name it.
    int id;
    // The labeled block lets a failed lookup jump past the constructor call to the shared error
    // path with id still set. A normal pass never falls off the end, because the block ends in a
    // return.
    missingId: {
      // id is reassigned before every lookup, so at any break it holds the id of the view just
      // found missing.
      id = R.id.bootProgressBar;
      // findChildViewById searches below rootView. Its generic result is cast to ProgressBar here
      // on assignment.
      ProgressBar bootProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (bootProgressBar == null) {
        break missingId;
      }

      id = R.id.bootProgressText;
      TextView bootProgressText = ViewBindings.findChildViewById(rootView, id);
      if (bootProgressText == null) {
        break missingId;
      }

      id = R.id.bootStatusText;
      TextView bootStatusText = ViewBindings.findChildViewById(rootView, id);
      if (bootStatusText == null) {
        break missingId;
      }

      // Lookups stop at the first null, so order decides what is reported. If both brandHeader and
      // volumeSeekBar are absent, only brandHeader is named, because it is checked first.
      id = R.id.brandHeader;
      LinearLayout brandHeader = ViewBindings.findChildViewById(rootView, id);
      if (brandHeader == null) {
        break missingId;
      }

      id = R.id.brandingDetailsText;
      TextView brandingDetailsText = ViewBindings.findChildViewById(rootView, id);
      if (brandingDetailsText == null) {
        break missingId;
      }

      id = R.id.brandingLogoView;
      ImageView brandingLogoView = ViewBindings.findChildViewById(rootView, id);
      if (brandingLogoView == null) {
        break missingId;
      }

      id = R.id.brandingView;
      LinearLayout brandingView = ViewBindings.findChildViewById(rootView, id);
      if (brandingView == null) {
        break missingId;
      }

      id = R.id.controlsScrollView;
      ScrollView controlsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (controlsScrollView == null) {
        break missingId;
      }

      id = R.id.dashboardAboutButton;
      Button dashboardAboutButton = ViewBindings.findChildViewById(rootView, id);
      if (dashboardAboutButton == null) {
        break missingId;
      }

      // As with every lookup here, finding the id is not enough: the view must also be assignable
      // to the declared type, Button here.
      id = R.id.dashboardCloseButton;
      Button dashboardCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (dashboardCloseButton == null) {
        break missingId;
      }

      id = R.id.dashboardConnectionText;
      TextView dashboardConnectionText = ViewBindings.findChildViewById(rootView, id);
      if (dashboardConnectionText == null) {
        break missingId;
      }

      id = R.id.dashboardDeviceIdText;
      TextView dashboardDeviceIdText = ViewBindings.findChildViewById(rootView, id);
      if (dashboardDeviceIdText == null) {
        break missingId;
      }

      id = R.id.dashboardDeviceInfoButton;
      Button dashboardDeviceInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (dashboardDeviceInfoButton == null) {
        break missingId;
      }

      id = R.id.dashboardDrawer;
      LinearLayout dashboardDrawer = ViewBindings.findChildViewById(rootView, id);
      if (dashboardDrawer == null) {
        break missingId;
      }

      id = R.id.dashboardNetworkButton;
      Button dashboardNetworkButton = ViewBindings.findChildViewById(rootView, id);
      if (dashboardNetworkButton == null) {
        break missingId;
      }

      id = R.id.dashboardNetworkCard;
      TextView dashboardNetworkCard = ViewBindings.findChildViewById(rootView, id);
      if (dashboardNetworkCard == null) {
        break missingId;
      }

      id = R.id.dashboardPlaybackButton;
      Button dashboardPlaybackButton = ViewBindings.findChildViewById(rootView, id);
      if (dashboardPlaybackButton == null) {
        break missingId;
      }

      id = R.id.dashboardPlayerCard;
      TextView dashboardPlayerCard = ViewBindings.findChildViewById(rootView, id);
      if (dashboardPlayerCard == null) {
        break missingId;
      }

      id = R.id.dashboardSettingsButton;
      Button dashboardSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (dashboardSettingsButton == null) {
        break missingId;
      }

      id = R.id.dashboardStatusText;
      TextView dashboardStatusText = ViewBindings.findChildViewById(rootView, id);
      if (dashboardStatusText == null) {
        break missingId;
      }

      id = R.id.dashboardSummaryRow;
      LinearLayout dashboardSummaryRow = ViewBindings.findChildViewById(rootView, id);
      if (dashboardSummaryRow == null) {
        break missingId;
      }

      id = R.id.dashboardSyncButton;
      Button dashboardSyncButton = ViewBindings.findChildViewById(rootView, id);
      if (dashboardSyncButton == null) {
        break missingId;
      }

      id = R.id.dashboardSystemButton;
      Button dashboardSystemButton = ViewBindings.findChildViewById(rootView, id);
      if (dashboardSystemButton == null) {
        break missingId;
      }

      id = R.id.dashboardUsbButton;
      Button dashboardUsbButton = ViewBindings.findChildViewById(rootView, id);
      if (dashboardUsbButton == null) {
        break missingId;
      }

      id = R.id.displayModeContainer;
      LinearLayout displayModeContainer = ViewBindings.findChildViewById(rootView, id);
      if (displayModeContainer == null) {
        break missingId;
      }

      id = R.id.displayModeCrop;
      RadioButton displayModeCrop = ViewBindings.findChildViewById(rootView, id);
      if (displayModeCrop == null) {
        break missingId;
      }

      id = R.id.displayModeFit;
      RadioButton displayModeFit = ViewBindings.findChildViewById(rootView, id);
      if (displayModeFit == null) {
        break missingId;
      }

      // The group is looked up after two of its RadioButtons, because lookup order follows the
      // field order, not the view hierarchy. Nothing here checks that the buttons sit inside the
      // group.
      id = R.id.displayModeGroup;
      RadioGroup displayModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (displayModeGroup == null) {
        break missingId;
      }

      id = R.id.displayModeStretch;
      RadioButton displayModeStretch = ViewBindings.findChildViewById(rootView, id);
      if (displayModeStretch == null) {
        break missingId;
      }

      id = R.id.drawerDeviceIdText;
      TextView drawerDeviceIdText = ViewBindings.findChildViewById(rootView, id);
      if (drawerDeviceIdText == null) {
        break missingId;
      }

      id = R.id.goToPlaybackButton;
      Button goToPlaybackButton = ViewBindings.findChildViewById(rootView, id);
      if (goToPlaybackButton == null) {
        break missingId;
      }

      id = R.id.layoutZoneContainer;
      FrameLayout layoutZoneContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutZoneContainer == null) {
        break missingId;
      }

      id = R.id.localUploadPinInput;
      EditText localUploadPinInput = ViewBindings.findChildViewById(rootView, id);
      if (localUploadPinInput == null) {
        break missingId;
      }

      id = R.id.localUploadUrlText;
      TextView localUploadUrlText = ViewBindings.findChildViewById(rootView, id);
      if (localUploadUrlText == null) {
        break missingId;
      }

      id = R.id.macIdText;
      TextView macIdText = ViewBindings.findChildViewById(rootView, id);
      if (macIdText == null) {
        break missingId;
      }

      id = R.id.mainContent;
      LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      // modeGroup is checked before modeOffline and modeOnline. A layout missing all three reports
      // modeGroup.
      id = R.id.modeGroup;
      RadioGroup modeGroup = ViewBindings.findChildViewById(rootView, id);
      if (modeGroup == null) {
        break missingId;
      }

      id = R.id.modeOffline;
      RadioButton modeOffline = ViewBindings.findChildViewById(rootView, id);
      if (modeOffline == null) {
        break missingId;
      }

      id = R.id.modeOnline;
      RadioButton modeOnline = ViewBindings.findChildViewById(rootView, id);
      if (modeOnline == null) {
        break missingId;
      }

      id = R.id.offlineControlsContainer;
      LinearLayout offlineControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (offlineControlsContainer == null) {
        break missingId;
      }

      id = R.id.onlineControlsContainer;
      LinearLayout onlineControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (onlineControlsContainer == null) {
        break missingId;
      }

      id = R.id.openAutoStartSettingsButton;
      Button openAutoStartSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openAutoStartSettingsButton == null) {
        break missingId;
      }

      id = R.id.openDeviceSettingsButton;
      Button openDeviceSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openDeviceSettingsButton == null) {
        break missingId;
      }

      id = R.id.pairingCodeText;
      TextView pairingCodeText = ViewBindings.findChildViewById(rootView, id);
      if (pairingCodeText == null) {
        break missingId;
      }

      id = R.id.pairingQrImage;
      ImageView pairingQrImage = ViewBindings.findChildViewById(rootView, id);
      if (pairingQrImage == null) {
        break missingId;
      }

      id = R.id.playbackImageView;
      ImageView playbackImageView = ViewBindings.findChildViewById(rootView, id);
      if (playbackImageView == null) {
        break missingId;
      }

      id = R.id.playbackInfoText;
      TextView playbackInfoText = ViewBindings.findChildViewById(rootView, id);
      if (playbackInfoText == null) {
        break missingId;
      }

      id = R.id.playbackSurface;
      FrameLayout playbackSurface = ViewBindings.findChildViewById(rootView, id);
      if (playbackSurface == null) {
        break missingId;
      }

      // If the view under this id is not a TextureView, this assignment throws ClassCastException,
      // which leaves bind without the missing-id message.
      id = R.id.playbackVideoView;
      TextureView playbackVideoView = ViewBindings.findChildViewById(rootView, id);
      if (playbackVideoView == null) {
        break missingId;
      }

      id = R.id.playbackWebView;
      WebView playbackWebView = ViewBindings.findChildViewById(rootView, id);
      if (playbackWebView == null) {
        break missingId;
      }

      id = R.id.playerStatusCard;
      TextView playerStatusCard = ViewBindings.findChildViewById(rootView, id);
      if (playerStatusCard == null) {
        break missingId;
      }

      id = R.id.registerDeviceButton;
      Button registerDeviceButton = ViewBindings.findChildViewById(rootView, id);
      if (registerDeviceButton == null) {
        break missingId;
      }

      id = R.id.registrationStatusText;
      TextView registrationStatusText = ViewBindings.findChildViewById(rootView, id);
      if (registrationStatusText == null) {
        break missingId;
      }

      // rootContainer has no lookup because findChildViewById searches only below rootView, so the
      // root itself is cast directly. A root that is not a FrameLayout throws ClassCastException
      // here, before the remaining ids such as saveLocalUploadPinButton are checked.
      FrameLayout rootContainer = (FrameLayout) rootView;

      id = R.id.saveLocalUploadPinButton;
      Button saveLocalUploadPinButton = ViewBindings.findChildViewById(rootView, id);
      if (saveLocalUploadPinButton == null) {
        break missingId;
      }

      id = R.id.saveUsbFolderButton;
      Button saveUsbFolderButton = ViewBindings.findChildViewById(rootView, id);
      if (saveUsbFolderButton == null) {
        break missingId;
      }

      id = R.id.screenOrientation270;
      RadioButton screenOrientation270 = ViewBindings.findChildViewById(rootView, id);
      if (screenOrientation270 == null) {
        break missingId;
      }

      id = R.id.screenOrientationAuto;
      RadioButton screenOrientationAuto = ViewBindings.findChildViewById(rootView, id);
      if (screenOrientationAuto == null) {
        break missingId;
      }

      id = R.id.screenOrientationContainer;
      LinearLayout screenOrientationContainer = ViewBindings.findChildViewById(rootView, id);
      if (screenOrientationContainer == null) {
        break missingId;
      }

      // screenOrientationGroup comes after screenOrientation270, screenOrientationAuto and
      // screenOrientationContainer in lookup order. If any of those three is missing, bind never
      // reaches the group.
      id = R.id.screenOrientationGroup;
      RadioGroup screenOrientationGroup = ViewBindings.findChildViewById(rootView, id);
      if (screenOrientationGroup == null) {
        break missingId;
      }

      id = R.id.screenOrientationLandscape;
      RadioButton screenOrientationLandscape = ViewBindings.findChildViewById(rootView, id);
      if (screenOrientationLandscape == null) {
        break missingId;
      }

      id = R.id.screenOrientationPortrait;
      RadioButton screenOrientationPortrait = ViewBindings.findChildViewById(rootView, id);
      if (screenOrientationPortrait == null) {
        break missingId;
      }

      id = R.id.selectUsbFolderButton;
      Button selectUsbFolderButton = ViewBindings.findChildViewById(rootView, id);
      if (selectUsbFolderButton == null) {
        break missingId;
      }

      id = R.id.settingsHelpText;
      TextView settingsHelpText = ViewBindings.findChildViewById(rootView, id);
      if (settingsHelpText == null) {
        break missingId;
      }

      id = R.id.startLocalPlaybackButton;
      Button startLocalPlaybackButton = ViewBindings.findChildViewById(rootView, id);
      if (startLocalPlaybackButton == null) {
        break missingId;
      }

      id = R.id.startServiceButton;
      Button startServiceButton = ViewBindings.findChildViewById(rootView, id);
      if (startServiceButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.stopLocalPlaybackButton;
      Button stopLocalPlaybackButton = ViewBindings.findChildViewById(rootView, id);
      if (stopLocalPlaybackButton == null) {
        break missingId;
      }

      id = R.id.syncButton;
      Button syncButton = ViewBindings.findChildViewById(rootView, id);
      if (syncButton == null) {
        break missingId;
      }

      id = R.id.syncStatusCard;
      TextView syncStatusCard = ViewBindings.findChildViewById(rootView, id);
      if (syncStatusCard == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.toggleWatchdogButton;
      Button toggleWatchdogButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleWatchdogButton == null) {
        break missingId;
      }

      id = R.id.usbFolderHelpText;
      TextView usbFolderHelpText = ViewBindings.findChildViewById(rootView, id);
      if (usbFolderHelpText == null) {
        break missingId;
      }

      id = R.id.usbFolderNameInput;
      EditText usbFolderNameInput = ViewBindings.findChildViewById(rootView, id);
      if (usbFolderNameInput == null) {
        break missingId;
      }

      id = R.id.usbSyncAutoText;
      TextView usbSyncAutoText = ViewBindings.findChildViewById(rootView, id);
      if (usbSyncAutoText == null) {
        break missingId;
      }

      id = R.id.volumeContainer;
      LinearLayout volumeContainer = ViewBindings.findChildViewById(rootView, id);
      if (volumeContainer == null) {
        break missingId;
      }

      // Each lookup near the end of the chain, this one included, runs only after all earlier ids
      // resolved. If several views are missing from a layout, fixing the first may expose the next
      // one on the following run.
      id = R.id.volumeSeekBar;
      SeekBar volumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (volumeSeekBar == null) {
        break missingId;
      }

      // The final null check. Passing it means all 77 searched ids resolved.
      id = R.id.volumeValueText;
      TextView volumeValueText = ViewBindings.findChildViewById(rootView, id);
      if (volumeValueText == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. rootView is cast again for the first argument,
      // and rootContainer is that same object, so the two fields are always identical.
      return new ActivityMainBinding((FrameLayout) rootView, bootProgressBar, bootProgressText,
          bootStatusText, brandHeader, brandingDetailsText, brandingLogoView, brandingView,
          controlsScrollView, dashboardAboutButton, dashboardCloseButton, dashboardConnectionText,
          dashboardDeviceIdText, dashboardDeviceInfoButton, dashboardDrawer, dashboardNetworkButton,
          dashboardNetworkCard, dashboardPlaybackButton, dashboardPlayerCard,
          dashboardSettingsButton, dashboardStatusText, dashboardSummaryRow, dashboardSyncButton,
          dashboardSystemButton, dashboardUsbButton, displayModeContainer, displayModeCrop,
          displayModeFit, displayModeGroup, displayModeStretch, drawerDeviceIdText,
          goToPlaybackButton, layoutZoneContainer, localUploadPinInput, localUploadUrlText,
          macIdText, mainContent, modeGroup, modeOffline, modeOnline, offlineControlsContainer,
          onlineControlsContainer, openAutoStartSettingsButton, openDeviceSettingsButton,
          pairingCodeText, pairingQrImage, playbackImageView, playbackInfoText, playbackSurface,
          playbackVideoView, playbackWebView, playerStatusCard, registerDeviceButton,
          registrationStatusText, rootContainer, saveLocalUploadPinButton, saveUsbFolderButton,
          screenOrientation270, screenOrientationAuto, screenOrientationContainer,
          screenOrientationGroup, screenOrientationLandscape, screenOrientationPortrait,
          selectUsbFolderButton, settingsHelpText, startLocalPlaybackButton, startServiceButton,
          statusText, stopLocalPlaybackButton, syncButton, syncStatusCard, titleText,
          toggleWatchdogButton, usbFolderHelpText, usbFolderNameInput, usbSyncAutoText,
          volumeContainer, volumeSeekBar, volumeValueText);
    }
    // getResourceName turns the numeric id into a full name of the form package:id/entry. For
    // example, a missing volumeSeekBar is reported as ...:id/volumeSeekBar. The call can itself
    // throw Resources.NotFoundException if rootView's resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException, so callers are not forced to catch it. The message
    // carries only the first missing id, since the search stopped there.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
