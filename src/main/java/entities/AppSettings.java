/*
 * Holds the application's global configuration as public static fields that the rest of the
 * program reads directly. Each field starts with a compiled default. loadAppProperties, given the
 * running MIDlet, then replaces most of them from application descriptor attributes read through
 * getAppProperty. Integer and string attributes keep the current value when they are absent or
 * unparseable. Boolean flags become true when their attribute is present at all and false
 * otherwise. Several defaults are derived from fields read earlier in the same method, so the
 * order of reads inside loadAppProperties matters.
 */
package entities;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import util.UiHelper;
import util.UiStrings;

public final class AppSettings
{
	/**
	 * Starts as UiHelper's built-in suite id. loadAppProperties replaces it from DCI-SuiteID only
	 * when that built-in value is null.
	 */
	public static String	suiteId	= UiHelper.builtInSuiteId;

	/**
	 * versionLabel stays null until loadAppProperties copies version into it, adding a suffix for
	 * prepaid builds.
	 */
	public static String version = "5.0", versionLabel;
	public static String appName = "Pocket Forecast Plus", fullVersionName = "Pocket Forecast Plus", aboutTitle = "", brandName = "Pocket Forecast";

	/**
	 * Null until loadAppProperties runs. Afterwards it holds either the DCI-MicroUrl attribute or
	 * defaultMicroUrl, so a read after loading does not see null.
	 */
	public static String microUrl = null;
	public static String microTestUrl = "http://microtest.forecast.example/m_idx?";
	public static String defaultMicroUrl = "http://micro.forecast.example/m_idx?";
	/**
	 * Null until loading, then DCI-MicroUrlSprintLbs or, when that attribute is absent,
	 * sprintLbsUrl.
	 */
	public static String sprintLbsMicroUrl = null;
	public static String sprintLbsTestUrl = "http://microtest.forecast.example/sprintlbs/m_idx?";
	public static String sprintLbsUrl = "http://micro.forecast.example/sprintlbs/m_idx?";

	/**
	 * Compiled default of 65500 (0xFFDC), replaceable through DCI-BufSize.
	 */
	public static int bufSize = 0xFFDC;
	public static int brandBufSizeMod = 0;
	public static int fontWidthMod = 0;
	public static int maxPageLen = -1;
	/**
	 * Initialised from the compiled bufSize as 65500 * 8 / 10 = 52400 with integer division.
	 * loadAppProperties recomputes this default from the possibly overridden bufSize before it
	 * checks DCI-SwDataLimit.
	 */
	public static int swDataLimit = bufSize * 8 / 10;
	public static int bottomExclude = 0;
	public static boolean drawTopLine = false, separateImages = false;
	public static int mapExtraTop = 1, mapBottom = 3;
	public static int sideMargin = 3, pointerForgive = 0;

	/**
	 * networkTimeout2 and networkTimeout3 take networkTimeout's value only when DCI-NetworkTimeout
	 * is set and neither of their own attributes is.
	 */
	public static int networkTimeout = 30000, networkTimeout2 = 45000, networkTimeout3 = 45000;
	public static int gpsTimeout = 60000;

	/**
	 * clearKeyCode copies backKeyCode's initial -8 at class initialisation. A later
	 * DCI-BackKeyCode does not move it, because its own attribute read falls back to its own
	 * current value.
	 */
	public static int backKeyCode = -8, clearKeyCode = backKeyCode, fireKeyCode = 0;
	public static int locLimit = 20, fishLimit = 20;
	/**
	 * These fonts default to UiHelper's shared fonts and may be swapped by the DCI-*Font
	 * attributes through fontForSize.
	 */
	public static Font smallFont = UiHelper.smallFont, medFont = UiHelper.mediumFont, boldFont = UiHelper.boldMediumFont;
	public static Font titleFont = UiHelper.boldMediumFont, menuFont = UiHelper.boldMediumFont, menuTitleFont = UiHelper.smallFont;
	public static Font buttonFont = UiHelper.mediumFont, swatchLabelFont = UiHelper.boldSmallFont;
	public static int swatchLabelMod = 0;

	public static Font labelFont = UiHelper.boldMediumFont, fcstPlainFont = UiHelper.mediumFont, wxMapFont = UiHelper.smallFont;

	public static int radarFrames = 5, satFrames = 4, stripFrames = 3, imageSizeReduction = 0;

	public static int menuLineMod = 0;

	public static int fcstLineMod = 0, fcstWxWidgetCenterMod = 0, fcstWxExtraSp = 0, fcstItemsPerPage = 4, fcstItemsPerPageW = 8;

	public static int almItemsPerPage = 4, almItemsPerPageW = 8;

	public static int fontHeightMod = 0, extraWxPanelH = 0, fontVertMod = 0, oTextFieldVertMod = 0, fcstValVertMod = 0,
			fcstWxWidgetSpacer = 0, fcstHorizMargMod = 0, fcstMidlineMod = 0, arrowSpaceMod = 0, fcstMoonMod = 0;

	public static int titleVertMod = 0, sizedTextMod = 0, menuVertMod = 0;

	public static boolean noStartYBuff, wxmapScrollsDisabled;
	public static int notifyMeWidthMod = 0, wxMapDelay = 2000, wxScrollIncs = 4;

	/**
	 * trialPeriodHours and trialPeriodDays stay -1 unless TRIAL_PERIOD_HOURS or TRIAL_PERIOD_DAYS
	 * parse as integers.
	 */
	public static int canvasHeight = 0, swatchBoxMod = 0, trialPeriodHours = -1, trialPeriodDays = -1;
	public static String vendingMachineBuy = UiHelper.defaultVendingMachineBuy;

	/**
	 * Flags from here down default to false. Any flag that loadAppProperties reads becomes true
	 * when its attribute exists, whatever the attribute's text.
	 */
	public static boolean keepConnOpen = false, doPost = false, bufferIO = false;
	public static boolean noImageMimeType = false, noWaitAnim = false, sprintLbsActive = false, useSmallMenuIcons = false;
	public static boolean forceNotifyMeOn = false, forceNotifyMeOff = false, notifyMeSkipReg = false, notifyMeSimpleReg = false,
			hasScanLineFix = false;
	public static boolean demoMode = false, forceDemoExit = false, smallBrand = false, noSwAnim = false;
	public static boolean refreshAlways = false, progressBarRefreshAlways = false, noExit = false;
	public static boolean noSwKey = false, fcstNoMast = false, noFooter = false, noImageFooter = false, noFcstFooter = false,
			switchNoFooter = false;
	public static int switchFcstMod = 0;

	public static boolean preImageGc = false, noGc = false, ignoreDeviceKeyRepeat = false, noSwKeyRepeat = false,
			noHighlightTimer = false;
	public static int menuHeightMod = 0, checkBoxVertMod = 0, ddPadding = 0;
	public static boolean textIntro = false;
	public static String lcduiTextFieldTitle = "Enter Text:";

	public static boolean keySwitch = false;

	public static int liveWellSize = 5;
	public static boolean noLws = false, linc = false, cellmania = false, encCode = false, noSplashAnim = false;

	public static boolean hasSprintLbs = false, fakeSprintLbs = false, mapOKKey = false, blankSoftKey = false, connShowNotify = false,
			wxPanelTitles = false, addExit = false, contextMenuBack = false, extraBack = false, smallWxMap = false,
			verySmallWxMap = false;
	/**
	 * An int rather than a boolean: it is 2 when DCI-ContextMenuLeft is present and 1 otherwise.
	 */
	public static int contextMenuLeft = 1;
	public static boolean pngReadBug = false, convertColors = false, noTitles = false, overrideAvailable = false,
			exitOnSecurityException = false;
	public static int[] mapLayers = new int[] { 12, 4, 5, 13, 14 };
	/**
	 * aregCode defaults to "24" and can be replaced by DCI-Areg. accessId, activationCode, subNo
	 * and extraArgs stay null unless their attributes are present.
	 */
	public static String accessId, activationCode, subNo, aregCode = "24", extraArgs;
	public static int mcpl = 28, menuIndent = 15, waitHorizMarg = 10;
	public static int numVisiblePanels = 0, numVisiblePanelsW = 0;
	/**
	 * Both stay null unless DCI-Key or CarrierDeviceId is present. CarrierDeviceId is the one
	 * attribute here without the DCI- prefix.
	 */
	public static String key, carrierDeviceId;
	public static int fishLogWidgetSpacer = 1;
	/**
	 * photoEncoding is null unless DCI-PhotoEncoding is set. photoMimeType keeps "image/png"
	 * unless DCI-PhotoMimeType replaces it.
	 */
	public static String photoEncoding = null, photoMimeType = "image/png";
	public static boolean noIUrl = false, handleSizeChanged = false;
	public static int scrollBarSize = 4, popupWidthPercent = 90, popupHeightPercent = 90, platformRequestSleep = 0,
			responseRepaintSleep = 0;
	public static int connectingTimer = 60;
	public static boolean exitPlaceholder = false;
	public static String prepaidExpireMsg = "";
	public static boolean prepaid = false;

	/**
	 * Other code sees descriptor values only after this has run. Each read passes the field's
	 * value at that moment as its default. That is why swDataLimit, almItemsPerPage, menuTitleFont
	 * and the forecast fonts are read after the fields they derive from. A second call reapplies
	 * every attribute, and boolean flags are recomputed from attribute presence each time.
	 */
	public static void loadAppProperties(MIDlet core)
	{
		AppSettings.mapExtraTop = AppSettings.readIntProperty("DCI-MapXtraTop", AppSettings.mapExtraTop, core);

		// MIDlet-Version and MIDlet-Name are standard MIDlet attributes. When they are absent, the
		// compiled "5.0" and app name stay in place.
		AppSettings.version = AppSettings.readStringProperty("MIDlet-Version", AppSettings.version, core);
		AppSettings.appName = AppSettings.readStringProperty("MIDlet-Name", AppSettings.appName, core);

		// must go after Name is obtained
		AppSettings.aboutTitle = AppSettings.readStringProperty("DCI-AboutTitle", AppSettings.appName, core);

		AppSettings.fullVersionName = AppSettings.readStringProperty("DCI-FullVersionName", AppSettings.fullVersionName, core);
		AppSettings.brandName = AppSettings.readStringProperty("DCI-BrandName", AppSettings.brandName, core);
		// bufSize must be read before swDataLimit, because the swDataLimit default below is
		// computed from it.
		AppSettings.bufSize = AppSettings.readIntProperty("DCI-BufSize", AppSettings.bufSize, core);
		AppSettings.brandBufSizeMod = AppSettings.readIntProperty("DCI-BrandBufSizeMod", AppSettings.brandBufSizeMod, core);
		AppSettings.fontWidthMod = AppSettings.readIntProperty("DCI-FontWidthMod", AppSettings.fontWidthMod, core);
		// The default uses the new bufSize. With DCI-BufSize=40000 and no DCI-SwDataLimit,
		// swDataLimit becomes 40000 * 8 / 10 = 32000.
		AppSettings.swDataLimit = AppSettings.readIntProperty("DCI-SwDataLimit", AppSettings.bufSize * 8 / 10, core);
		AppSettings.bottomExclude = AppSettings.readIntProperty("DCI-BottomExclude", AppSettings.bottomExclude, core);
		// A flag ignores its field's initial value and the attribute's text. DCI-DrawTopLine set
		// to "false" still turns drawTopLine on.
		AppSettings.drawTopLine = AppSettings.readBooleanProperty("DCI-DrawTopLine", core);
		AppSettings.radarFrames = AppSettings.readIntProperty("DCI-RadarFrames", AppSettings.radarFrames, core);
		AppSettings.swatchLabelMod = AppSettings.readIntProperty("DCI-SwatchLabelMod", AppSettings.swatchLabelMod, core);
		AppSettings.satFrames = AppSettings.readIntProperty("DCI-SatFrames", AppSettings.satFrames, core);
		AppSettings.stripFrames = AppSettings.readIntProperty("DCI-StripFrames", AppSettings.stripFrames, core);
		AppSettings.keepConnOpen = AppSettings.readBooleanProperty("DCI-KeepConnOpen", core);

		AppSettings.readBooleanProperty("DCI-FullFishLog", core);
		AppSettings.readBooleanProperty("DCI-NoFooterFishLog", core);
		AppSettings.noIUrl = AppSettings.readBooleanProperty("DCI-NoIUrl", core);
		AppSettings.readBooleanProperty("DCI-NoLbsFishLog", core);
		AppSettings.useSmallMenuIcons = AppSettings.readBooleanProperty("DCI-UseSmallMenuIcons", core);
		AppSettings.doPost = AppSettings.readBooleanProperty("DCI-DoPost", core);
		AppSettings.hasSprintLbs = AppSettings.readBooleanProperty("DCI-HasSprintLbs", core);
		// sprintLbsActive has no attribute of its own and starts out equal to hasSprintLbs.
		AppSettings.sprintLbsActive = AppSettings.hasSprintLbs;
		AppSettings.noLws = AppSettings.readBooleanProperty("DCI-Nolws", core);
		AppSettings.linc = AppSettings.readBooleanProperty("DCI-SoLinc", core);
		AppSettings.separateImages = AppSettings.readBooleanProperty("DCI-SeparateImages", core);
		AppSettings.cellmania = AppSettings.readBooleanProperty("DCI-Cellmania", core);
		AppSettings.noWaitAnim = AppSettings.readBooleanProperty("DCI-NoWaitAnim", core);
		AppSettings.noSplashAnim = AppSettings.readBooleanProperty("DCI-NoSplashAnim", core);
		// incCode is held in a local and acts only through the override after the encCode read.
		// Placing the override after that read keeps the read from resetting encCode to false.
		boolean incCode = AppSettings.readBooleanProperty("DCI-IncCode", core);
		AppSettings.encCode = AppSettings.readBooleanProperty("DCI-EncCode", core);
		AppSettings.readBooleanProperty("DCI-ContainerMapPopup", core);
		// incCode forces encCode on
		if (incCode)
		{
			AppSettings.encCode = true;
		}
		AppSettings.noImageMimeType = AppSettings.readBooleanProperty("DCI-NoImageMimeType", core);
		// Both URL reads default to the fields' current values, which are null on a first call, so
		// the null checks below supply the built-in addresses.
		AppSettings.microUrl = AppSettings.readStringProperty("DCI-MicroUrl", AppSettings.microUrl, core);
		AppSettings.sprintLbsMicroUrl = AppSettings.readStringProperty("DCI-MicroUrlSprintLbs", AppSettings.sprintLbsMicroUrl, core);
		if (AppSettings.microUrl == null)
		{
			AppSettings.microUrl = AppSettings.defaultMicroUrl;
		}
		if (AppSettings.sprintLbsMicroUrl == null)
		{
			AppSettings.sprintLbsMicroUrl = AppSettings.sprintLbsUrl;
		}
		AppSettings.refreshAlways = AppSettings.readBooleanProperty("DCI-RefreshAlways", core);
		AppSettings.progressBarRefreshAlways = AppSettings.readBooleanProperty("DCI-ProgressBarRefreshAlways", core);
		AppSettings.ignoreDeviceKeyRepeat = AppSettings.readBooleanProperty("DCI-IgnoreDeviceKeyRepeat", core);
		AppSettings.noSwKeyRepeat = AppSettings.readBooleanProperty("DCI-NoSwKeyRepeat", core);
		AppSettings.noHighlightTimer = AppSettings.readBooleanProperty("DCI-NoHighlightTimer", core);
		AppSettings.wxPanelTitles = AppSettings.readBooleanProperty("DCI-WxPanelTitles", core);
		AppSettings.addExit = AppSettings.readBooleanProperty("DCI-AddExit", core);
		AppSettings.fakeSprintLbs = AppSettings.readBooleanProperty("DCI-FakeSprintLbs", core);
		AppSettings.imageSizeReduction = AppSettings.readIntProperty("DCI-ImageSizeReduction", AppSettings.imageSizeReduction, core);
		AppSettings.menuLineMod = AppSettings.readIntProperty("DCI-MenuLineMod", AppSettings.menuLineMod, core);
		AppSettings.fontHeightMod = AppSettings.readIntProperty("DCI-FontHeightMod", AppSettings.fontHeightMod, core);
		AppSettings.extraWxPanelH = AppSettings.readIntProperty("DCI-ExtraWxPanelH", AppSettings.extraWxPanelH, core);
		AppSettings.fontVertMod = AppSettings.readIntProperty("DCI-FontVertMod", AppSettings.fontVertMod, core);
		AppSettings.oTextFieldVertMod = AppSettings.readIntProperty("DCI-OTextFieldVertMod", AppSettings.oTextFieldVertMod, core);
		AppSettings.fcstValVertMod = AppSettings.readIntProperty("DCI-FcstValVertMod", AppSettings.fcstValVertMod, core);
		AppSettings.ddPadding = AppSettings.readIntProperty("DCI-DdPadding", AppSettings.ddPadding, core);
		AppSettings.fcstLineMod = AppSettings.readIntProperty("DCI-FcstLineMod", AppSettings.fcstLineMod, core);
		AppSettings.fcstWxWidgetCenterMod = AppSettings.readIntProperty("DCI-FcstWxWidgetCenterMod", AppSettings.fcstWxWidgetCenterMod,
				core);
		AppSettings.fcstWxExtraSp = AppSettings.readIntProperty("DCI-FcstWxExtraSp", AppSettings.fcstWxExtraSp, core);
		AppSettings.fcstItemsPerPage = AppSettings.readIntProperty("DCI-FcstItemsPerPage", AppSettings.fcstItemsPerPage, core);
		AppSettings.fcstItemsPerPageW = AppSettings.readIntProperty("DCI-FcstItemsPerPageW", AppSettings.fcstItemsPerPageW, core);
		// The alm page sizes default to the forecast page sizes just read, not to their own
		// initial 4 and 8. With DCI-FcstItemsPerPage=6 and no DCI-AlmItemsPerPage, almItemsPerPage
		// becomes 6.
		AppSettings.almItemsPerPage = AppSettings.readIntProperty("DCI-AlmItemsPerPage", AppSettings.fcstItemsPerPage, core);
		AppSettings.almItemsPerPageW = AppSettings.readIntProperty("DCI-AlmItemsPerPageW", AppSettings.fcstItemsPerPageW, core);
		AppSettings.titleVertMod = AppSettings.readIntProperty("DCI-TitleVertMod", AppSettings.titleVertMod, core);
		AppSettings.sizedTextMod = AppSettings.readIntProperty("DCI-SizedTextMod", AppSettings.sizedTextMod, core);
		AppSettings.menuVertMod = AppSettings.readIntProperty("DCI-MenuVertMod", AppSettings.menuVertMod, core);
		AppSettings.noStartYBuff = AppSettings.readBooleanProperty("DCI-NoStartYBuff", core);
		AppSettings.wxmapScrollsDisabled = AppSettings.readBooleanProperty("DCI-WxmapScrollsDisabled", core);
		AppSettings.notifyMeWidthMod = AppSettings.readIntProperty("DCI-NotifyMeWidthMod", AppSettings.notifyMeWidthMod, core);
		AppSettings.fcstWxWidgetSpacer = AppSettings.readIntProperty("DCI-FcstWxWidgetSpacer", AppSettings.fcstWxWidgetSpacer, core);
		AppSettings.fcstHorizMargMod = AppSettings.readIntProperty("DCI-FcstHorizMargMod", AppSettings.fcstHorizMargMod, core);
		AppSettings.fcstMidlineMod = AppSettings.readIntProperty("DCI-FcstMidlineMod", AppSettings.fcstMidlineMod, core);
		AppSettings.arrowSpaceMod = AppSettings.readIntProperty("DCI-ArrowSpaceMod", AppSettings.arrowSpaceMod, core);
		AppSettings.fcstMoonMod = AppSettings.readIntProperty("DCI-FcstMoonMod", AppSettings.fcstMoonMod, core);
		AppSettings.checkBoxVertMod = AppSettings.readIntProperty("DCI-CheckBoxVertMod", AppSettings.checkBoxVertMod, core);
		AppSettings.liveWellSize = AppSettings.readIntProperty("DCI-LiveWellSize", AppSettings.liveWellSize, core);
		AppSettings.pointerForgive = AppSettings.readIntProperty("DCI-PointerForgive", AppSettings.pointerForgive, core);
		AppSettings.networkTimeout = AppSettings.readIntProperty("DCI-NetworkTimeout", AppSettings.networkTimeout, core);
		AppSettings.networkTimeout2 = AppSettings.readIntProperty("DCI-NetworkTimeout2", AppSettings.networkTimeout2, core);
		AppSettings.networkTimeout3 = AppSettings.readIntProperty("DCI-NetworkTimeout3", AppSettings.networkTimeout3, core);
		// All three timeouts are first read with their own defaults. If only DCI-NetworkTimeout
		// and DCI-NetworkTimeout2 are set, this branch is skipped and networkTimeout3 keeps 45000.
		if (core.getAppProperty("DCI-NetworkTimeout") != null)
		{
			if (core.getAppProperty("DCI-NetworkTimeout2") == null && core.getAppProperty("DCI-NetworkTimeout3") == null)
			{
				// a single timeout setting applies to all three
				AppSettings.networkTimeout2 = AppSettings.networkTimeout;
				AppSettings.networkTimeout3 = AppSettings.networkTimeout;
			}
		}
		AppSettings.mapBottom = AppSettings.readIntProperty("DCI-MapBottom", AppSettings.mapBottom, core);
		AppSettings.canvasHeight = AppSettings.readIntProperty("DCI-CanvasHeight", AppSettings.canvasHeight, core);
		AppSettings.swatchBoxMod = AppSettings.readIntProperty("DCI-SwatchBoxMod", AppSettings.swatchBoxMod, core);
		AppSettings.gpsTimeout = AppSettings.readIntProperty("DCI-GpsTimeout", AppSettings.gpsTimeout, core);
		AppSettings.mcpl = AppSettings.readIntProperty("DCI-Mcpl", AppSettings.mcpl, core);
		AppSettings.menuIndent = AppSettings.readIntProperty("DCI-MenuIndent", AppSettings.menuIndent, core);
		AppSettings.wxScrollIncs = AppSettings.readIntProperty("DCI-WxScrollIncs", AppSettings.wxScrollIncs, core);
		AppSettings.locLimit = AppSettings.readIntProperty("DCI-LocLimit", AppSettings.locLimit, core);
		AppSettings.fishLimit = AppSettings.readIntProperty("DCI-FishLimit", AppSettings.fishLimit, core);
		AppSettings.menuHeightMod = AppSettings.readIntProperty("DCI-MenuHeightMod", AppSettings.menuHeightMod, core);
		AppSettings.backKeyCode = AppSettings.readIntProperty("DCI-BackKeyCode", AppSettings.backKeyCode, core);
		// The default here is clearKeyCode's own value, not the just-read backKeyCode.
		// DCI-BackKeyCode=-11 on its own leaves clearKeyCode at -8.
		AppSettings.clearKeyCode = AppSettings.readIntProperty("DCI-ClearKeyCode", AppSettings.clearKeyCode, core);
		AppSettings.fireKeyCode = AppSettings.readIntProperty("DCI-FireKeyCode", AppSettings.fireKeyCode, core);
		AppSettings.waitHorizMarg = AppSettings.readIntProperty("DCI-WaitHorizMarg", AppSettings.waitHorizMarg, core);
		AppSettings.maxPageLen = AppSettings.readIntProperty("DCI-MaxPageLen", AppSettings.maxPageLen, core);
		AppSettings.numVisiblePanels = AppSettings.readIntProperty("DCI-NumVisiblePanels", AppSettings.numVisiblePanels, core);
		AppSettings.numVisiblePanelsW = AppSettings.readIntProperty("DCI-NumVisiblePanelsW", AppSettings.numVisiblePanelsW, core);

		// Trial periods pass -1 explicitly instead of the field value, so they return to -1
		// whenever the attributes are absent.
		AppSettings.trialPeriodHours = AppSettings.readIntProperty("TRIAL_PERIOD_HOURS", -1, core);
		AppSettings.trialPeriodDays = AppSettings.readIntProperty("TRIAL_PERIOD_DAYS", -1, core);
		// Falls back to UiHelper.defaultVendingMachineBuy rather than to the field's current
		// value.
		AppSettings.vendingMachineBuy = AppSettings.readStringProperty("VENDING_MACHINE_BUY", UiHelper.defaultVendingMachineBuy, core);

		AppSettings.mapOKKey = AppSettings.readBooleanProperty("DCI-MapOKKey", core);
		AppSettings.blankSoftKey = AppSettings.readBooleanProperty("DCI-BlankSoftKey", core);
		AppSettings.connShowNotify = AppSettings.readBooleanProperty("DCI-ConnShowNotify", core);
		AppSettings.contextMenuBack = AppSettings.readBooleanProperty("DCI-ContextMenuBack", core);
		AppSettings.exitOnSecurityException = AppSettings.readBooleanProperty("DCI-ExitOnSecurityException", core);
		AppSettings.extraBack = AppSettings.readBooleanProperty("DCI-ExtraBack", core);
		AppSettings.contextMenuLeft = (AppSettings.readBooleanProperty("DCI-ContextMenuLeft", core)) ? 2 : 1;
		AppSettings.pngReadBug = AppSettings.readBooleanProperty("DCI-PngReadBug", core);
		AppSettings.noTitles = AppSettings.readBooleanProperty("DCI-NoTitles", core);
		AppSettings.overrideAvailable = AppSettings.readBooleanProperty("DCI-OverrideAvailable", core);
		AppSettings.smallWxMap = AppSettings.readBooleanProperty("DCI-SmallWxMap", core);
		AppSettings.verySmallWxMap = AppSettings.readBooleanProperty("DCI-VerySmallWxMap", core);
		AppSettings.readBooleanProperty("DCI-SmallFishCalc", core);
		AppSettings.wxMapDelay = AppSettings.readIntProperty("DCI-WxMapDelay", AppSettings.wxMapDelay, core);
		AppSettings.fishLogWidgetSpacer = AppSettings.readIntProperty("DCI-FishLogWidgetSpacer", AppSettings.fishLogWidgetSpacer, core);

		// Each font attribute is read as text and mapped by fontForSize. A missing attribute keeps
		// the second argument.
		AppSettings.titleFont = AppSettings.fontForSize(AppSettings.readStringProperty("DCI-TitleFont", null, core), AppSettings.titleFont);
		AppSettings.smallFont = AppSettings.fontForSize(AppSettings.readStringProperty("DCI-SmallFont", null, core), AppSettings.smallFont);
		AppSettings.boldFont = AppSettings.fontForSize(AppSettings.readStringProperty("DCI-BoldFont", null, core), AppSettings.boldFont);
		AppSettings.medFont = AppSettings.fontForSize(AppSettings.readStringProperty("DCI-MedFont", null, core), AppSettings.medFont);
		AppSettings.menuFont = AppSettings.fontForSize(AppSettings.readStringProperty("DCI-MenuFont", null, core), AppSettings.menuFont);
		// menuTitleFont falls back to menuFont, which was updated on the line before, not to its
		// own initial small font. So DCI-MenuFont=LARGE with no DCI-MenuTitleFont makes both fonts
		// UiHelper.largeFont.
		AppSettings.menuTitleFont = AppSettings.fontForSize(AppSettings.readStringProperty("DCI-MenuTitleFont", null, core),
				AppSettings.menuFont);
		AppSettings.buttonFont = AppSettings.fontForSize(AppSettings.readStringProperty("DCI-ButtonFont", null, core),
				AppSettings.buttonFont);
		AppSettings.swatchLabelFont = AppSettings.fontForSize(AppSettings.readStringProperty("DCI-SwatchLabelFont", null, core),
				AppSettings.swatchLabelFont);
		// labelFont, fcstPlainFont and wxMapFont default to boldFont, medFont and smallFont as
		// already overridden above. These three reads must therefore stay after those.
		AppSettings.labelFont = AppSettings.fontForSize(AppSettings.readStringProperty("DCI-FcstWxWidgetFont", null, core),
				AppSettings.boldFont);
		AppSettings.fcstPlainFont = AppSettings.fontForSize(AppSettings.readStringProperty("DCI-FcstPlainFont", null, core),
				AppSettings.medFont);
		AppSettings.wxMapFont = AppSettings.fontForSize(AppSettings.readStringProperty("DCI-WxMapFont", null, core), AppSettings.smallFont);

		AppSettings.key = AppSettings.readStringProperty("DCI-Key", AppSettings.key, core);
		AppSettings.accessId = AppSettings.readStringProperty("DCI-Access-Id", AppSettings.accessId, core);
		AppSettings.activationCode = AppSettings.readStringProperty("DCI-Activation-Code", AppSettings.activationCode, core);
		AppSettings.subNo = AppSettings.readStringProperty("DCI-SubNo", AppSettings.subNo, core);
		AppSettings.extraArgs = AppSettings.readStringProperty("DCI-ExtraArgs", AppSettings.extraArgs, core);
		AppSettings.carrierDeviceId = AppSettings.readStringProperty("CarrierDeviceId", AppSettings.carrierDeviceId, core);

		AppSettings.forceNotifyMeOn = AppSettings.readBooleanProperty("DCI-ForceNotifyMeOn", core);
		AppSettings.forceNotifyMeOff = AppSettings.readBooleanProperty("DCI-ForceNotifyMeOff", core);
		AppSettings.notifyMeSkipReg = AppSettings.readBooleanProperty("DCI-NotifyMeSkipReg", core);
		AppSettings.notifyMeSimpleReg = AppSettings.readBooleanProperty("DCI-NotifyMeSimpleReg", core);
		AppSettings.hasScanLineFix = AppSettings.readBooleanProperty("DCI-HasScanLineFix", core);

		AppSettings.demoMode = AppSettings.readBooleanProperty("DCI-DemoMode", core);
		AppSettings.forceDemoExit = AppSettings.readBooleanProperty("DCI-ForceDemoExit", core);

		AppSettings.smallBrand = AppSettings.readBooleanProperty("DCI-SmallBrand", core);

		AppSettings.noSwAnim = AppSettings.readBooleanProperty("DCI-NoSWAnim", core);

		AppSettings.bufferIO = AppSettings.readBooleanProperty("DCI-BufferIO", core);

		AppSettings.noExit = AppSettings.readBooleanProperty("DCI-NoExit", core);

		AppSettings.readBooleanProperty("DCI-InitPause", core);
		AppSettings.noSwKey = AppSettings.readBooleanProperty("DCI-NoSwKey", core);
		AppSettings.fcstNoMast = AppSettings.readBooleanProperty("DCI-FcstNoMast", core);
		AppSettings.noFooter = AppSettings.readBooleanProperty("DCI-NoFooter", core);
		AppSettings.noImageFooter = AppSettings.readBooleanProperty("DCI-NoImageFooter", core);
		AppSettings.noFcstFooter = AppSettings.readBooleanProperty("DCI-NoFcstFooter", core);
		AppSettings.switchNoFooter = AppSettings.readBooleanProperty("DCI-SwitchNoFooter", core);
		AppSettings.switchFcstMod = AppSettings.readIntProperty("DCI-SwitchFcstMod", AppSettings.switchFcstMod, core);

		AppSettings.textIntro = AppSettings.readBooleanProperty("DCI-TextIntro", core);
		AppSettings.lcduiTextFieldTitle = AppSettings.readStringProperty("DCI-LcduiTextFieldTitle", AppSettings.lcduiTextFieldTitle, core);
		AppSettings.keySwitch = AppSettings.readBooleanProperty("DCI-KeySwitch", core);

		AppSettings.preImageGc = AppSettings.readBooleanProperty("DCI-PreImageGc", core);
		AppSettings.noGc = AppSettings.readBooleanProperty("DCI-NoGc", core);
		AppSettings.convertColors = AppSettings.readBooleanProperty("DCI-ConvertColors", core);
		AppSettings.readBooleanProperty("DCI-IgnoreRSException", core);
		AppSettings.readBooleanProperty("DCI-DisplayPhotoId", core);
		AppSettings.handleSizeChanged = AppSettings.readBooleanProperty("DCI-HandleSizeChanged", core);
		AppSettings.scrollBarSize = AppSettings.readIntProperty("DCI-ScrollBarSize", AppSettings.scrollBarSize, core);
		AppSettings.platformRequestSleep = AppSettings.readIntProperty("DCI-PlatformRequestSleep", AppSettings.platformRequestSleep, core);
		AppSettings.responseRepaintSleep = AppSettings.readIntProperty("DCI-ResponseRepaintSleep", AppSettings.responseRepaintSleep, core);
		AppSettings.popupWidthPercent = AppSettings.readIntProperty("DCI-PopupWidthPercent", AppSettings.popupWidthPercent, core);
		AppSettings.popupHeightPercent = AppSettings.readIntProperty("DCI-PopupHeightPercent", AppSettings.popupHeightPercent, core);
		AppSettings.photoMimeType = AppSettings.readStringProperty("DCI-PhotoMimeType", AppSettings.photoMimeType, core);
		AppSettings.photoEncoding = AppSettings.readStringProperty("DCI-PhotoEncoding", AppSettings.photoEncoding, core);
		AppSettings.exitPlaceholder = AppSettings.readBooleanProperty("DCI-ExitPlaceholder", core);
		AppSettings.connectingTimer = AppSettings.readIntProperty("DCI-ConnectingTimer", AppSettings.connectingTimer, core);
		AppSettings.prepaidExpireMsg = AppSettings.readStringProperty("DCI-PrepaidExpireMsg", AppSettings.prepaidExpireMsg, core);
		AppSettings.readBooleanProperty("DCI-PrepaidTest", core);
		AppSettings.prepaid = AppSettings.readBooleanProperty("DCI-Prepaid", core);
		AppSettings.aregCode = AppSettings.readStringProperty("DCI-Areg", AppSettings.aregCode, core);

		// The override is applied after aboutTitle was derived. aboutTitle keeps DCI-AboutTitle or
		// the descriptor name, while appName takes the override.
		if (UiStrings.appNameOverride != null)
		{
			AppSettings.appName = UiStrings.appNameOverride;
		}

		// Only a build without a built-in suite id reads DCI-SuiteID. Otherwise the compiled id
		// wins over the attribute.
		if (UiHelper.builtInSuiteId == null)
		{
			AppSettings.suiteId = AppSettings.readStringProperty("DCI-SuiteID", AppSettings.suiteId, core);
		}

		// versionLabel is rebuilt from version on each call, so the suffix never doubles. Version
		// "5.0" with DCI-Prepaid present gives "5.0 ppd".
		AppSettings.versionLabel = AppSettings.version;
		if (AppSettings.prepaid)
		{
			AppSettings.versionLabel = AppSettings.versionLabel + " ppd";
		}
	}

	/**
	 * Returns defVal when the attribute is absent or Integer.parseInt rejects it. Values such as
	 * "30s" or " 30" with a leading space quietly keep the default, and no error reaches the
	 * caller.
	 */
	private static int readIntProperty(String name, int defVal, MIDlet appctrl)
	{
		String prop = appctrl.getAppProperty(name);
		int ret = defVal;
		if (prop != null)
		{
			try
			{
				ret = Integer.parseInt(prop);
			}
			catch (NumberFormatException nfe)
			{
			}
		}
		return ret;
	}

	/**
	 * Any present attribute replaces defVal unchanged, with no trimming or checking.
	 */
	private static String readStringProperty(String name, String defVal, MIDlet appctrl)
	{
		String prop = appctrl.getAppProperty(name);
		String ret = defVal;
		if (prop != null)
		{
			ret = prop;
		}
		return ret;
	}

	/**
	 * Only presence counts and the text is never examined, so "false" or "0" still returns true.
	 */
	private static boolean readBooleanProperty(String name, MIDlet appctrl)
	{
		String prop = appctrl.getAppProperty(name);
		if (prop != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Maps a size descriptor by case-sensitive substring search. SMALL is tested before MEDIUM and
	 * LARGE, and BOLD picks the bold variant of the matched size. "BOLD_LARGE" gives
	 * boldLargeFont. Null keeps backup. Non-null text naming no size, such as lower-case "large",
	 * gives mediumFont rather than backup.
	 */
	private static Font fontForSize(String level, Font backup)
	{
		Font ret = backup;
		if (level == null)
		{
			ret = backup;
		}
		else if (level.indexOf("SMALL") != -1)
		{
			if (level.indexOf("BOLD") != -1)
			{
				ret = UiHelper.boldSmallFont;
			}
			else
			{
				ret = UiHelper.smallFont;
			}
		}
		else if (level.indexOf("MEDIUM") != -1)
		{
			if (level.indexOf("BOLD") != -1)
			{
				ret = UiHelper.boldMediumFont;
			}
			else
			{
				ret = UiHelper.mediumFont;
			}
		}
		else if (level.indexOf("LARGE") != -1)
		{
			if (level.indexOf("BOLD") != -1)
			{
				ret = UiHelper.boldLargeFont;
			}
			else
			{
				ret = UiHelper.largeFont;
			}
		}
		else
		{
			ret = UiHelper.mediumFont;
		}
		return ret;
	}

	/** MainCanvas: add Commands.showText to the Help dialog; the text box it opens includes the help text when aboutTextMode; 9+# / 1+# debug reset keys. */
	public static boolean aboutShowsTextCommand = true, aboutTextMode = true, debugResetEnabled = true;
}
