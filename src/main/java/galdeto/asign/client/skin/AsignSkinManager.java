/*
 * Stores, once per process, the integer registered for each UI key and the Typeface registered for
 * each font key, so shared code can look them up by key. The static setters and getters all work
 * on one instance that is created when the class loads, backed by two HashMaps. Callers must call
 * setValue and setFont before the matching get. A strict lookup of a key that was never set throws
 * the unchecked AsignSkinException. The lenient getValue overload returns -1 instead.
 */
package galdeto.asign.client.skin;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class AsignSkinManager {
    /**
     * Unchecked, so getValue and getFont can throw it without callers catching or declaring it;
     * its message names the missing key.
     */
    public static class AsignSkinException extends RuntimeException {
        public AsignSkinException(String cause) {
            super(cause);
        }
    }

    /**
     * Each constant is only a map key; this class never reads enum order or ordinals, so constants
     * can be added or reordered freely, but any new key stays unusable until someone calls
     * setValue for it.
     */
    public enum Key {
        LayoutWelcomeDialog,
        ViewWelcomeDialogButtonClose,
        ViewWelcomeDialogButtonNext,
        ViewWelcomeDialogCheckDontShow,
        ViewWelcomeDialogTextWelcome,
        ViewWelcomeDialogTextContent,
        ViewWelcomeDialogFirstViewLayout,
        ViewWelcomeDialogSecondViewLayout,

        LayoutProgressDialog,
        ViewProgressProgressBar,
        ViewProgressButtonCancel,
        ViewProgressTextSending,

        LayoutSendDialog,
        ViewSendEditTextDesc,
        ViewSendButtonCancel,
        ViewSendButtonSave,
        ViewSendButtonSend,
        ViewSendTextLocationInfo,
        ViewSendLayoutRecordVoiceCaption,
        ViewSendButtonRecordVoiceCaption,
        ViewSendButtonPlayVoiceCaption,
        ViewSendButtonRemoveVoiceCaption,
        ViewSendTextVoiceCaptionHint,
        ViewSendTextElapsedTime,

        ViewSendToggleTags,
        ViewSendLayoutEncryption,
        ViewSendToggleEncryption,
        ViewSendTextEncryption,
        ViewSendPriorityText,
        ViewSendPriorityFlagImage,
        ViewSendPrioritySlider,

        LayoutSendErrorDialog,
        ViewSendErrorTextSent,
        LayoutSendSuccessDialog,
        ViewSendSuccessTextSent,

        LayoutTakePhotoCoreActivity,
        ViewTakePhotoTextLocationStatus,
        ViewTakePhotoTextLocation,
        ViewTakePhotoTextAccuracy,
        ViewTakePhotoTextDirection,
        ViewTakePhotoImageButtonShutter,
        ViewTakePhotoImageButtonFlash,
        DrawableTakePhotoFlashOn,
        DrawableTakePhotoFlashOff,
        DrawableTakePhotoFlashAuto,
        ViewTakePhotoImageButtonAutofocus,
        DrawableTakePhotoAutofocusOn,
        DrawableTakePhotoAutofocusOff,
        ViewTakePhotoSurfaceView,

        LayoutCameraActivity,
        ViewCameraTextViewElapsedTime,
        ViewCameraImageButtonShutter,
        ViewCameraImageViewFlash,
        ViewCameraTextViewFlash,
        ViewCameraLinearLayoutFlash,
        ViewCameraImageViewAutofocus,
        ViewCameraTextViewAutofocus,
        ViewCameraImageButtonRecordVideo,
        ViewCameraImageButtonSwitch,
        ViewCameraImageViewPhotoResolution,
        ViewCameraTextViewPhotoResolution,
        ViewCameraSurfaceView,
        DrawableCameraAutofocusOn,
        DrawableCameraAutofocusOff,
        ViewCameraRelativeLayoutVideoTools,
        ViewCameraRelativeLayoutPhotoTools,
        ViewCameraProgressBarSavingSpinner,

        LayoutViewPhotoCoreActivity,
        ViewViewPhotoImage,
        ViewViewPhotoTextPhotoIndex,
        ViewViewPhotoImageUploaded,
        ViewViewPhotoButtonDetail,
        ViewViewPhotoPlayVoiceCaption,

        LayoutCreateTextMessageActivity,
        ViewCreateTextTextLocationProvider,
        ViewCreateTextTextLatitude,
        ViewCreateTextTextLongitude,
        ViewCreateTextTextAccuracy,
        ViewCreateTextTextAltitude,
        ViewCreateTextTextTime,
        ViewCreateTextEditMessage,
        ViewCreateTextButtonSave,
        ViewCreateTextButtonDiscard,
        DrawableCreateTextSaveButtonImage,
        DrawableCreateTextDiscardButtonImage,

        LayoutSetCategoryActivity,
        ViewSetCategoryTextStatus,
        ViewSetCategoryListView,

        LayoutChangeLocationActivity,
        ViewChangeLocationButtonAccept,
        ViewChangeLocationMapView,

        LayoutLibrary,
        ViewLibraryTabs,
        ViewLibraryViewPager,
        ViewLibraryLayoutSelect,
        ViewLibraryButtonDelete,
        ViewLibraryButtonSend,
        ViewLibraryButtonSelectCancel,
        ViewLibraryButtonHelp,

        ViewVideoProgressDialogLayout,
        ViewVideoProgressDialogProgressBar,
        ViewVideoProgressDialogTitle,
        ViewVideoProgressDialogCancelButton,

        ViewVideoProgressDialogFFMPEGLayout,
        ViewVideoProgressDialogFFMPEGProgressBar,
        ViewVideoProgressDialogFFMPEGTitle,
        ViewVideoProgressDialogFFMPEGCancelButton,

        LayoutFlashAir,
        ViewFlashAirButtonAutoSend,
        ViewFlashAirButtonConnect,
        ViewFlashAirButtonMonitor,
        ViewFlashAirButtonNetworkSwitch,
        ViewFlashAirButtonAPSetup,
        ViewFlashAirTextStationStatus,
        ViewFlashAirTextUserInfo,
        ViewFlashAirTextAPFlashSSID,
        ViewFlashAirTextAPAppName,
        ViewFlashAirTextAPNetSSID,
        ViewFlashAirTextDirectory,
        ViewFlashAirTextMode,
        ViewFlashAirImageStationLED,
        ViewFlashAirImageLogo,
        ViewFlashAirListPhotos,
        ViewFlashAirLayoutAP,
        ViewFlashAirLayoutSTA,
        ViewFlashAirLayoutNetSwitchToolbar,
        ViewFlashAirProgressSpinner,

        LayoutPhotoInfo,
        ViewPhotoInfoTextSize,
        ViewPhotoInfoTextResolution,
        ViewPhotoInfoTextCamera,
        ViewPhotoInfoTextTime,
        ViewPhotoInfoTextLocation,
        ViewPhotoInfoTextDirection,
        ViewPhotoInfoTextTakenBy,
        ViewPhotoInfoTextReceived,
        ViewPhotoInfoTextOnServer,

        LayoutGalleryMonitor,
        ViewGalleryMonitorStartSwitch,
        ViewGalleryMonitorSendSwitch,
        ViewGalleryMonitorGPSSwitch,
        ViewGalleryMonitorImportModeSpinner,
        ViewGalleryMonitorCaptionEditText,
        ViewGalleryMonitorHelpButton,
        ViewGalleryMonitorStatusTextView,

        LayoutForms,
        LayoutFormsWebView
    }

    /**
     * Font slots read by getFont; unlike Key there is no lenient lookup, so every slot a caller
     * reads must be registered first.
     */
    public enum FontKey {
        FontNormal,
        FontItalic
    }

    /**
     * Built eagerly in the static initializer, so the static methods below never see a null
     * instance and getInstance always returns this same object.
     */
    private static AsignSkinManager ourInstance = new AsignSkinManager();

    /**
     * One int per Key; calling setValue twice with the same key keeps only the last value.
     */
    private Map<Key, Integer> idDict;

    /**
     * One Typeface per FontKey, filled only through setFont.
     */
    private Map<FontKey, Typeface> fontDict;

    public static AsignSkinManager getInstance() {
        return ourInstance;
    }

    private AsignSkinManager() {
        idDict = new HashMap<>();
        fontDict = new HashMap<>();
    }

    /**
     * Overwrites any earlier value for the key; there is no removal, so a key stays registered
     * once set.
     */
    public static void setValue(Key key, int value) {
        ourInstance.idDict.put(key, new Integer(value));
    }

    public static void setFont(FontKey key, Typeface value) {
        ourInstance.fontDict.put(key, value);
    }

    /**
     * Strict form: delegates with noException false, so a key with no value throws instead of
     * returning -1.
     */
    public static int getValue(Key key) throws AsignSkinException {
        return getValue(key, false);
    }

    /**
     * The map lookup yields null only when the key was never set. A key set to 0 returns 0. A
     * missing key throws, or returns -1 when noException is true. A key that was itself set to -1
     * looks the same to the caller as a missing one.
     */
    public static int getValue(Key key, boolean noException) throws AsignSkinException {
        Integer ret = ourInstance.idDict.get(key);
        if (ret == null) {
            if (noException == false) {
                throw new AsignSkinException("AsignSkinManager has no value for key " + key.name() + ", programmer fix this!");
            } else {
                return -1;
            }
        }

        return ret.intValue();
    }

    /**
     * Any FontKey with no registered Typeface always throws, so set fonts before any code that
     * styles text.
     */
    public static Typeface getFont(FontKey key) throws AsignSkinException {
        Typeface ret = ourInstance.fontDict.get(key);
        if (ret == null) {
            throw new AsignSkinException("AsignSkinManager has no font for key " + key.name() + ", programmer fix this!");
        }

        return ret;
    }

}
