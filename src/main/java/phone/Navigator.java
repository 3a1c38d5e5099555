/*
 * Runs every network request of the phone client. Callers hand a ForecastRequest to send, which
 * fills in its content type, data type, scale and image size, builds its query string, and puts it
 * on a queue. One background thread, started by the three-argument constructor, drains that queue
 * one request at a time. For each request the worker shows a progress popup, starts an HttpFetcher
 * and polls it for progress and inactivity timeouts, then parses the reply into an Entity and
 * either shows an error dialog or passes the result to the session, the location manager or a new
 * display screen. The worker and the UI side share the queue under this object's monitor and
 * signal each other through the volatile flags interrupted, processing, pendingUi and stopped. A
 * successful registration reply stores the server's RequestParams in the session, and its
 * requestQuery is then appended to every later query except registration itself.
 */
package phone;

import entities.AppSettings;
import entities.p;
import entities.Entity;
import entities.ForecastRequest;
import entities.RequestParams;
import entities.SaveData;

import java.util.Vector;

import ui.Popup;
import ui.UnderlinedLabel;

import util.Commands;
import util.Settings;
import util.UiHelper;
import util.UiStrings;
import util.UrlCodec;

/**
 * The instance is itself the thread body: init passes this to a new Thread, which then executes
 * run.
 */
public final class Navigator implements Runnable
{

    /**
     * Leaves session, screen, queue and scale unset and starts no worker; only the three-argument
     * constructor calls init, so an instance built this way cannot queue requests.
     */
    public Navigator()
    {
        initialized = false;
        lastContentType = -1;
        hasNewMessage = false;
        lastMessageId = "";
    }

    public Navigator(SaveData sd, MyCastMidlet mc, MainCanvas m)
    {
        initialized = false;
        lastContentType = -1;
        hasNewMessage = false;
        lastMessageId = "";
        // The flag defaults above are assigned before init because init starts the worker thread,
        // which may begin running before the constructor returns.
        init(sd, mc, m);
    }

    private void init(SaveData sd, MyCastMidlet mc, MainCanvas m)
    {
        session = sd;
        // The copied id is sent as lastID in content-type 21 queries built by buildQuery.
        lastMessageId = sd.lastMessageId;
        midlet = mc;
        screen = m;
        // -1 means no scale is remembered yet, so prepareRequest falls back to 2; each reply
        // parsed without error stores its request's scale here.
        scale = -1;
        // Initial capacity 3 only; the Vector grows if more requests are queued.
        requestQueue = new Vector(3);
        // The thread is started last so that session, screen and the queue already exist when run
        // first touches them.
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Queues a type 1 request for the current location unless the screen has a reset pending; in
     * both cases it marks the navigator initialized and sets MainCanvas.sizeReady.
     */
    public final void requestLoad(boolean sprintLbs)
    {
        if(!screen.resetPending)
        {
            screen.setCommandListener(screen);
            ForecastRequest r = new ForecastRequest(1, screen);
            // sprintLbs is set only when the caller asks for it, AppSettings.sprintLbsActive and
            // hasSprintLbs are both on, and the session's current index is 0; send then routes
            // such a request to the location prompt unless session.useCache is set.
            if(sprintLbs && AppSettings.sprintLbsActive && session.currentIndex == 0 && AppSettings.hasSprintLbs)
                r.sprintLbs = true;
            // The current name wins over lastKey; if both are absent hoidSpec stays null, and
            // prepareRequest may still fill it from session.getCurrentName().
            if(!session.isNameEmpty())
                r.hoidSpec = session.currentName;
            else
            if(session.lastKey != null)
                r.hoidSpec = session.lastKey;
            send(r);
        }
        if(!initialized)
            initialized = true;
        MainCanvas.sizeReady = true;
    }

    public final LocationManager getLocationManager()
    {
        return locationManager;
    }

    /**
     * True only while the worker is handling a request and a progress popup exists;
     * releaseConnection nulls progressDialog, so this turns false once the popup is closed even
     * while processing is still set.
     */
    public final boolean isBusy()
    {
        return processing && progressDialog != null;
    }

    public final boolean hasProgressDialog()
    {
        return progressDialog != null;
    }

    /**
     * Entry point for all requests, called from the UI and also from dispatchResponse, which
     * chains follow-up requests.
     */
    public final void send(ForecastRequest r)
    {
        // A flagged request without cached session data that is not optional is not queued here;
        // it is handed to LocationManager.showLocationPrompt instead.
        if(r.sprintLbs && !session.useCache && !r.optional)
        {
            locationManager = LocationManager.getInstance(screen, this);
            locationManager.showLocationPrompt(r);
        } else
        {
            // Clears any earlier cancel; while pendingUi is false, suspend leaves the menu and the
            // pending screen alone.
            pendingUi = false;
            // Order matters: buildQuery reads contentTypeIndex, dataType, scale, format, width and
            // height, all of which prepareRequest fills in first.
            prepareRequest(r);
            buildQuery(r);
            enqueue(r);
            UiHelper.logMemoryUsage();
        }
    }

    /**
     * Only sets pendingUi; the effect comes at the next suspend without reset, which then
     * dismisses the menu and clears the pending screen.
     */
    public final void cancel()
    {
        pendingUi = true;
    }

    /**
     * Fills defaults in place; any field the caller already set to something other than -1 or null
     * is kept.
     */
    private void prepareRequest(ForecastRequest r)
    {
        // Extended types reuse the content type of the display shown last; other types use
        // requestType as the content type. An extended request made before any display has been
        // shown keeps -1 and reaches the default case below, which throws.
        if(r.contentTypeIndex == -1)
            if(r.isExtendedType())
            {
                if(lastContentType != -1)
                    r.contentTypeIndex = lastContentType;
            } else
            {
                r.contentTypeIndex = r.requestType;
            }
        // Maps the content type to dataType 0, 2 or 1; only dataType 1 gets image metrics and the
        // srv-style query. Types 8, 9, 22 and any unlisted value throw a RuntimeException, so
        // callers must use a mapped type or set dataType themselves.
        if(r.dataType == -1)
            switch(r.contentTypeIndex)
            {
            case 0:
            case 3:
            case 5:
            case 7:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 26:
            case 28:
            case 29:
                r.dataType = 0;
                break;

            case 1:
            case 2:
            case 4:
            case 6:
            case 17:
            case 30:
                r.dataType = 2;
                break;

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 24:
            case 25:
            case 27:
                r.dataType = 1;
                break;

            case 8:
            case 9:
            case 22:
            default:
                throw new RuntimeException((new StringBuffer()).append("Numb skull -- unrecognized content type: ").append(r.contentTypeIndex).toString());
            }
        // Falls back to the session's current name only when neither a uloc nor a hoid was given.
        if(r.hoidSpec == null && r.ulocSpec == null && session.getCurrentName() != null)
            r.hoidSpec = String.valueOf(session.getCurrentName());
        if(r.dataType == 1)
            setImageMetrics(r);
        // Example: with a remembered scale of 3 the request gets 3, or 4 for requestType 36 and 2
        // for requestType 37; with no remembered scale every request gets 2 whatever its type.
        if(r.scale == -1)
        {
            if(scale != -1)
            {
                r.scale = scale;
                if(r.requestType == 36)
                    r.scale++;
                if(r.requestType == 37)
                    r.scale--;
            } else
            {
                r.scale = 2;
            }
        }
    }

    public final int getScale()
    {
        return scale;
    }

    /**
     * Overwritten by every reply that handleResponse parses without error, so a value set here
     * lasts only until the next response.
     */
    public final void setScale(int val)
    {
        scale = val;
    }

    /**
     * Sets the format, service, frame count and pixel size of a dataType 1 request from its
     * content type and the current screen size.
     */
    private void setImageMetrics(ForecastRequest r)
    {
        // The format is s1png for type 11, hpng for 14 and 15, and png for all other types.
        switch(r.contentTypeIndex)
        {
        case 11:
            r.format = "s1png";
            break;

        case 14:
        case 15:
            r.format = "hpng";
            break;

        default:
            r.format = "png";
            break;
        }
        // Types 10, 12, 13, 24 and 25 also take their frame count from AppSettings; 11, 14, 15 and
        // 27 set only a service; other types leave service and frames as they were.
        switch(r.contentTypeIndex)
        {
        case 10:
            r.frames = AppSettings.radarFrames;
            r.service = "rdr";
            break;

        case 11:
            r.service = "wxmap";
            break;

        case 12:
            r.frames = AppSettings.satFrames;
            r.service = "vis";
            break;

        case 13:
            r.frames = AppSettings.satFrames;
            r.service = "ir";
            break;

        case 14:
            r.service = "lning5";
            break;

        case 15:
            r.service = "sw";
            break;

        case 24:
            r.frames = AppSettings.stripFrames;
            r.service = "istrip";
            break;

        case 25:
            r.frames = AppSettings.stripFrames;
            r.service = "istrip";
            break;

        case 27:
            r.service = "ht";
            break;
        }
        int maxW = screen.getWidth();
        int maxH = screen.getScreenHeight();
        // extra reserves the bottom bar height. It stays 0 when noImageFooter is set, or when
        // switchNoFooter is set and the width is not less than the height.
        int extra = 0;
        if(!AppSettings.noImageFooter && (!AppSettings.switchNoFooter || screen.getWidth() < screen.getHeight()))
            extra = screen.bottomBarHeight;
        // the weather map is requested larger than the screen so it can be scrolled
        if(r.contentTypeIndex == 11)
            if(AppSettings.smallWxMap)
            {
                // Example: width 240, sideMargin 2 and scrollBarSize 6 leave 230; that becomes 322
                // here (×7/5), 276 for verySmallWxMap (×6/5) and 414 otherwise (×9/5), with
                // integer division truncating.
                r.width = ((maxW - 2 * AppSettings.sideMargin) - AppSettings.scrollBarSize) * 7 / 5;
                r.height = (((maxH - AppSettings.titleFont.getHeight()) - AppSettings.mapExtraTop) - AppSettings.mapBottom - AppSettings.scrollBarSize - extra) * 7 / 5;
            } else
            if(AppSettings.verySmallWxMap)
            {
                r.width = ((maxW - 2 * AppSettings.sideMargin) - AppSettings.scrollBarSize) * 6 / 5;
                r.height = (((maxH - AppSettings.titleFont.getHeight()) - AppSettings.mapExtraTop) - AppSettings.mapBottom - AppSettings.scrollBarSize - extra) * 6 / 5;
            } else
            {
                r.width = ((maxW - 2 * AppSettings.sideMargin) - AppSettings.scrollBarSize) * 9 / 5;
                r.height = (((maxH - AppSettings.titleFont.getHeight()) - AppSettings.mapExtraTop) - AppSettings.mapBottom - AppSettings.scrollBarSize - extra) * 9 / 5;
            }
        else
        {
            // Other types fit the screen. For example, height 320, title font 16, mapExtraTop 4,
            // mapBottom 10, scrollBarSize 6 and extra 20 give 320−16−4−10−6−20 = 264, and width
            // 240 with sideMargin 2 gives 236.
            r.width = maxW - 2 * AppSettings.sideMargin;
            r.height = (((maxH - AppSettings.titleFont.getHeight()) - AppSettings.mapExtraTop) - AppSettings.mapBottom - AppSettings.scrollBarSize) - extra;
        }
        // The reduction is taken off both width and height, and never off the type 11 map.
        if(AppSettings.imageSizeReduction > 0 && r.contentTypeIndex != 11)
        {
            r.width -= AppSettings.imageSizeReduction;
            r.height -= AppSettings.imageSizeReduction;
        }
    }

    /**
     * Produces r.requestString, the query only, and points r.url at microUrl, or at
     * sprintLbsMicroUrl for flagged requests.
     */
    private void buildQuery(ForecastRequest r)
    {
        StringBuffer s = new StringBuffer();
        r.url = AppSettings.microUrl;
        if(r.sprintLbs)
            r.url = AppSettings.sprintLbsMicroUrl;
        if(r.dataType == 1)
        {
            s.append((new StringBuffer()).append("srv=").append(r.service).toString());
            // rType becomes the a parameter. It is 3 by default, 0 for types 11 and 14 and for 15
            // when noSwAnim is set, and 4 for 10, 12 and 13 when separateImages is set; these type
            // sets do not overlap.
            int rType = 3;
            if(r.contentTypeIndex == 11 || r.contentTypeIndex == 14)
                rType = 0;
            if(AppSettings.noSwAnim && r.contentTypeIndex == 15)
                rType = 0;
            if(AppSettings.separateImages && (r.contentTypeIndex == 10 || r.contentTypeIndex == 13 || r.contentTypeIndex == 12))
                rType = 4;
            // Types 24 and 25 share the service istrip and differ only in req=baro versus
            // req=wild.
            if(r.contentTypeIndex == 24 || r.contentTypeIndex == 25)
            {
                s.append(r.contentTypeIndex == 24 ? "&req=baro" : "&req=wild");
                s.append("&type=g");
            }
            // Example for type 10 at scale 2 on a 236×264 area:
            // srv=rdr&f=png&a=3&s=2&w=236&h=264&nl=<radarFrames>&buf=<bufSize>&header=all,
            // followed by the location part.
            s.append((new StringBuffer()).append("&f=").append(r.format).toString());
            s.append((new StringBuffer()).append("&a=").append(rType).toString());
            s.append((new StringBuffer()).append("&s=").append(r.scale).toString());
            s.append((new StringBuffer()).append("&w=").append(r.width).toString());
            s.append((new StringBuffer()).append("&h=").append(r.height).toString());
            // Types 11, 14 and 15 send no frame count: 11 sends the layer mask from
            // WeatherMapScreen, 15 sends req=sw2, and 14 sends neither. All other image types send
            // nl.
            if((r.contentTypeIndex == 11 || r.contentTypeIndex == 14 || r.contentTypeIndex == 15) && r.contentTypeIndex != 24 && r.contentTypeIndex != 25)
            {
                if(r.contentTypeIndex == 11)
                    s.append((new StringBuffer()).append("&m=").append(WeatherMapScreen.computeLayerMask()).toString());
                else
                if(r.contentTypeIndex == 15)
                    s.append("&req=sw2");
            } else
            {
                s.append((new StringBuffer()).append("&nl=").append(r.frames).toString());
            }
            s.append("&buf=");
            // The buf value is swDataLimit for type 15, bufSize plus brandBufSizeMod for type 6,
            // and bufSize otherwise.
            if(r.contentTypeIndex == 15)
                s.append(AppSettings.swDataLimit);
            else
            if(r.contentTypeIndex == 6)
                s.append(AppSettings.bufSize + AppSettings.brandBufSizeMod);
            else
                s.append(AppSettings.bufSize);
            s.append((new StringBuffer()).append("&header=all").toString());
            s.append(locationParams(r));
            // Only plain png requests can get the mime override; s1png and hpng requests never do.
            if(AppSettings.noImageMimeType && r.format.equals("png"))
                s.append((new StringBuffer()).append("").append("&mime=application/binary").toString());
        } else
        {
            // For dataType 0 and 2, each case starts with its own req parameter, except 28, which
            // starts with &type=text.
            switch(r.contentTypeIndex)
            {
            case 0:
                s.append((new StringBuffer()).append("req=reg").toString());
                // When encCode is set the code is encrypted and sent as ic, otherwise it is sent
                // plain as code. If encryption throws, the exception message goes into r.note and
                // the parameter is left out; the phone number below is handled the same way.
                s.append((new StringBuffer()).append("&owrite=").append(r.overwrite).toString());
                if(r.code != null && AppSettings.encCode)
                    try
                    {
                        String s1 = UrlCodec.encrypt(6, r.code);
                        s.append((new StringBuffer()).append("&ic=").append(s1).toString());
                    }
                    catch(Exception ex1)
                    {
                        r.note = ex1.getMessage();
                    }
                else
                if(r.code != null)
                    s.append((new StringBuffer()).append("&code=").append(r.code).toString());
                if(r.phoneNumber != null)
                    try
                    {
                        String s2 = UrlCodec.encrypt(6, r.phoneNumber);
                        s.append((new StringBuffer()).append("&ipn=").append(s2).toString());
                    }
                    catch(Exception ex2)
                    {
                        r.note = ex2.getMessage();
                    }
                if(r.pin != null)
                    s.append((new StringBuffer()).append("&pin=").append(r.pin).toString());
                if(r.aregCode != null)
                    s.append((new StringBuffer()).append("&areg=").append(r.aregCode).toString());
                // Exactly one location parameter is added. It is uloc with extraSpec and label
                // when sprintLbsActive is on and both are present, otherwise dzip2=sprintlbs for a
                // flagged request when hasSprintLbs is on, otherwise dzip with ulocSpec.
                if(AppSettings.sprintLbsActive && r.extraSpec != null && r.label != null)
                    s.append((new StringBuffer()).append("&uloc=").append(r.extraSpec).append(",").append(r.label).toString());
                else
                if(AppSettings.hasSprintLbs && r.sprintLbs)
                    s.append((new StringBuffer()).append("&dzip2=").append("sprintlbs").toString());
                else
                    s.append((new StringBuffer()).append("&dzip=").append(r.ulocSpec).toString());
                break;

            case 1:
            case 4:
                s.append((new StringBuffer()).append("req=theme").toString());
                // Theme requests add the location only when a uloc or hoid is set, and always send
                // the width and the screen height.
                if(r.ulocSpec != null || r.hoidSpec != null)
                    s.append(locationParams(r));
                if(r.wxCode != null && !"".equals(r.wxCode))
                    s.append((new StringBuffer()).append("&wx=").append(r.wxCode).toString());
                s.append((new StringBuffer()).append("&w=").append(screen.getWidth()).toString());
                s.append((new StringBuffer()).append("&h=").append(screen.getScreenHeight()).toString());
                if(r.label != null && r.extraSpec != null)
                    s.append((new StringBuffer()).append("&fm=").append(r.extraSpec).append(",").append(r.label).toString());
                if(r.sprintLbs)
                    s.append((new StringBuffer()).append("&fm2=").append("sprintlbs").toString());
                break;

            case 2:
                s.append((new StringBuffer()).append("req=aloc2").toString());
                if(r.wxCode != null && !"".equals(r.wxCode))
                    s.append((new StringBuffer()).append("&wx=").append(r.wxCode).toString());
                s.append((new StringBuffer()).append("&w=").append(screen.getWidth()).toString());
                s.append((new StringBuffer()).append("&h=").append(screen.getScreenHeight()).toString());
                // A flagged request sends uloc2=sprintlbs in place of the location part.
                if(r.sprintLbs)
                    s.append((new StringBuffer()).append("&uloc2=").append("sprintlbs").toString());
                else
                    s.append(locationParams(r));
                break;

            case 3:
                s.append((new StringBuffer()).append("req=dlocpersonll").toString());
                break;

            case 5:
                // Spaces in the new name become '+' only when noIUrl is set; hoidSpec is inserted
                // as it is.
                String h = r.newName;
                if(AppSettings.noIUrl)
                    h = h.replace(' ', '+');
                s.append((new StringBuffer()).append("req=rloc&hoid=").append(r.hoidSpec).append("&honame=").append(h).toString());
                break;

            case 6:
                s.append((new StringBuffer()).append("req=brand").toString());
                s.append((new StringBuffer()).append("&w=").append(screen.getWidth()).toString());
                s.append((new StringBuffer()).append("&h=").append(screen.getScreenHeight()).toString());
                break;

            case 7:
                s.append((new StringBuffer()).append("req=personll").toString());
                s.append((new StringBuffer()).append("&uloc2=").append("sprintlbs").toString());
                break;

            case 16:
                s.append((new StringBuffer()).append("req=sev2&cr=1").toString());
                s.append((new StringBuffer()).append("&w=").append(screen.getWidth()).toString());
                s.append((new StringBuffer()).append("&h=").append(screen.getScreenHeight()).toString());
                break;

            case 17:
                s.append((new StringBuffer()).append("req=wxsi").toString());
                s.append((new StringBuffer()).append("&w=").append(screen.getWidth()).toString());
                s.append((new StringBuffer()).append("&h=").append(screen.getScreenHeight()).toString());
                break;

            case 18:
                s.append((new StringBuffer()).append("req=alertset").toString());
                // The location id becomes part of the parameter name: hoid 12 with flags 3 gives
                // &loc12=3.
                s.append((new StringBuffer()).append("&loc").append(r.hoidSpec).append("=").append(r.alertFlags).toString());
                break;

            case 19:
                s.append((new StringBuffer()).append("req=alertcfg").toString());
                // With notifyMeSimpleReg off, an email (encrypted as ipn, plus type=email) takes
                // precedence over a confirm code. With neither, the request toggles bit 0 of
                // session.flags: switch=1 when the bit is clear, 0 when it is set. With
                // notifyMeSimpleReg on, switch is 0 only if the session has a profile and bit 0 is
                // set.
                if(!AppSettings.notifyMeSimpleReg)
                {
                    if(r.email != null)
                    {
                        try
                        {
                            String s3 = UrlCodec.encrypt(6, r.email);
                            s.append((new StringBuffer()).append("&ipn=").append(s3).toString());
                        }
                        catch(Exception ex3)
                        {
                            r.note = ex3.getMessage();
                        }
                        s.append("&type=email");
                    } else
                    if(r.confirmCode != null)
                    {
                        s.append((new StringBuffer()).append("&confirm=").append(r.confirmCode).toString());
                    } else
                    {
                        int idx = (session.flags & 1) == 0 ? 1 : 0;
                        s.append((new StringBuffer()).append("&switch=").append(idx).toString());
                    }
                } else
                {
                    int idx2 = session.hasProfile && (session.flags & 1) != 0 ? 0 : 1;
                    s.append((new StringBuffer()).append("&switch=").append(idx2).toString());
                }
                break;

            case 20:
                s.append((new StringBuffer()).append("req=alertsnz").toString());
                // The same toggle on bit 1 of session.flags: flags 2 gives switch=0, and flags 0
                // gives switch=1.
                int idx3 = (session.flags & 2) == 0 ? 1 : 0;
                s.append((new StringBuffer()).append("&switch=").append(idx3).toString());
                break;

            case 21:
                s.append((new StringBuffer()).append("req=dcimsg").toString());
                s.append((new StringBuffer()).append("&lastID=").append(lastMessageId).toString());
                s.append((new StringBuffer()).append("&mcpl=").append(AppSettings.mcpl).toString());
                break;

            case 23:
                s.append((new StringBuffer()).append("req=idnr").toString());
                break;

            case 26:
                s.append((new StringBuffer()).append("req=fexp").toString());
                // Only the email is URL-encoded; payloadType is appended as it is.
                s.append((new StringBuffer()).append("&email=").append(UrlCodec.urlEncode(r.source)).toString());
                s.append((new StringBuffer()).append("&data=").append(r.payloadType).toString());
                break;

            case 28:
                s.append("&type=text");
                s.append("&srv=ht");
                s.append((new StringBuffer()).append("&hurr=").append(SaveData.getInstance().getTrackName()).toString());
                break;

            case 29:
                s.append((new StringBuffer()).append("req=finsert").toString());
                break;

            case 30:
                s.append((new StringBuffer()).append("req=flookup").toString());
                s.append((new StringBuffer()).append("&id=").append(r.token).toString());
                s.append((new StringBuffer()).append("&w=").append(screen.getWidth()).toString());
                s.append((new StringBuffer()).append("&h=").append(screen.getHeight()).toString());
                break;
            }
            // The location is appended here only for the remaining text types 3, 6, 7, 16, 17, 23
            // and 28. The excluded types either add their own location above or send none.
            if(r.contentTypeIndex != 0 && r.contentTypeIndex != 4 && r.contentTypeIndex != 1 && r.contentTypeIndex != 18 && r.contentTypeIndex != 19 && r.contentTypeIndex != 5 && r.contentTypeIndex != 21 && r.contentTypeIndex != 20 && r.contentTypeIndex != 26 && r.contentTypeIndex != 2 && r.contentTypeIndex != 29 && r.contentTypeIndex != 30)
                s.append(locationParams(r));
        }
        // Registration is left out because its reply is what sets session.settings
        // (dispatchResponse case 0).
        if(r.contentTypeIndex != 0)
            s.append(session.settings.requestQuery);
        // Capability flags always start with B1. For example, type 1 with hurricanes enabled and
        // sprintLbsActive on gives &cap=B1D1A1, and C1 follows when notifyMeSimpleReg is on.
        String cap = "&cap=B1";
        if(r.contentTypeIndex == 1 && Settings.hurricanesEnabled)
            cap = (new StringBuffer()).append(cap).append("D1").toString();
        if(AppSettings.sprintLbsActive)
            cap = (new StringBuffer()).append(cap).append("A1").toString();
        if(AppSettings.notifyMeSimpleReg)
            cap = (new StringBuffer()).append(cap).append("C1").toString();
        s.append(cap);
        if(UiHelper.flagTwo)
            s.append("&req=to");
        r.requestString = s.toString();
        // With noIUrl set, every space in the finished query becomes '+', including spaces inside
        // values appended earlier.
        if(AppSettings.noIUrl)
            r.requestString = r.requestString.replace(' ', '+');
    }

    /**
     * Image requests use the hurricane track name in track mode, or else the current location's
     * serial and checksum. Other requests prefer ulocSpec, then hoidSpec, then the session's
     * current name, and get null when none is set.
     */
    private String locationParams(ForecastRequest r)
    {
        String loc = null;
        if(r.dataType == 1)
        {
            if(SaveData.getInstance().isTrackMode())
                loc = (new StringBuffer()).append("&hurr=").append(SaveData.getInstance().getTrackName()).toString();
            else
                loc = (new StringBuffer()).append("&l=&x=").append(String.valueOf(session.getCurrentLocation().serial)).append("&y=").append(String.valueOf(session.getCurrentLocation().checksum)).toString();
        } else
        if(r != null && r.ulocSpec != null)
            loc = (new StringBuffer()).append("&l=&uloc=").append(r.ulocSpec).toString();
        else
        if(r != null && r.hoidSpec != null)
            loc = (new StringBuffer()).append("&l=&hoid=").append(r.hoidSpec).toString();
        else
        if(session.getCurrentName() != null)
            loc = (new StringBuffer()).append("&l=&hoid=").append(session.getCurrentName()).toString();
        return loc;
    }

    /**
     * Synchronized so that the add and the notify happen under the monitor the worker waits on. It
     * is called from send and from the retry path of monitorTransfer.
     */
    private synchronized void enqueue(ForecastRequest r)
    {
        requestQueue.addElement(r);
        notify();
    }

    /**
     * Sets stopped so run exits at its next check, and closes any open fetch without waiting; skip
     * set to true leaves the midlet running.
     */
    public final void shutdown(boolean local, boolean skip)
    {
        stopped = true;
        synchronized(this) { notify(); } // a worker waiting on the empty queue sees stopped
        if(fetcher != null)
        {
            fetcher.closeAsync();
            fetcher = null;
        }
        if(!skip)
            midlet.quit(local);
    }

    /**
     * Called from the UI and from the worker's own error paths. It sets interrupted, which run,
     * beginTransfer and handleResponse check to drop the current request, and cancels a running
     * fetch. Passing un also closes the progress popup. Passing reset false also dismisses the
     * menu after a cancel and clears the location manager's selected name.
     */
    public final void suspend(MainCanvas m, boolean reset, boolean un)
    {
        interrupted = true;
        if(fetcher != null && fetcher.isRunning())
        {
            fetcher.cancel();
            fetcher = null;
        }
        if(un)
            releaseConnection(m);
        if(!reset)
        {
            if(pendingUi)
            {
                screen.dismissMenu();
                screen.setPendingScreen((UnderlinedLabel)null);
            }
            if(locationManager != null)
                locationManager.selectedName = null;
        }
    }

    /**
     * Undoes what beginTransfer set up: it stops and drops the progress popup, dismissing it only
     * if it is what mc shows, then restores the OK command and removes the blank command when
     * those AppSettings are on.
     */
    private void releaseConnection(MainCanvas mc)
    {
        if(progressDialog != null)
        {
            if(mc != null && mc.getCurrentScreen() == progressDialog)
                mc.dismissMenu();
            progressDialog.stop();
            progressDialog = null;
            if(!AppSettings.noGc)
                System.gc();
        }
        if(AppSettings.mapOKKey)
            screen.addCommand(Commands.okCommand);
        if(AppSettings.blankSoftKey)
            screen.removeCommand(Commands.blankCommand);
    }

    /**
     * Runs on the thread started by init until stopped is set.
     */
    public final void run()
    {
        // worker loop: takes queued requests one at a time and runs them
        while(!stopped)
        {
            try
            {
                ForecastRequest request;
                synchronized(this) // only while taking a request: enqueue does not wait for a transfer
                {
                    // Waits only when the queue is empty; the notify from enqueue or shutdown ends
                    // the wait, and after shutdown the method returns.
                    if(requestQueue.size() == 0)
                    {
                        try
                        {
                            wait();
                        }
                        catch(InterruptedException e) { }
                        if(stopped)
                            return;
                    }
                    // Each new request starts uninterrupted, so a suspend issued for an earlier
                    // request no longer applies.
                    interrupted = false;
                    request = (ForecastRequest)requestQueue.elementAt(0);
                    requestQueue.removeElementAt(0);
                    processing = true;
                }
                // If suspend ran while the transfer was being set up, the request is dropped
                // without monitoring or parsing.
                beginTransfer(request);
                if(interrupted)
                    continue;
                // monitorTransfer returns false on an inactivity timeout, having already requeued
                // the request or shown a dialog.
                boolean ok = monitorTransfer(request);
                processing = false;
                if(!interrupted && ok)
                {
                    // handleResponse shows the result or an error dialog; the pause of
                    // responseRepaintSleep ms comes before the screen is flushed.
                    handleResponse(request);
                    processing = true;
                    UiHelper.logMemoryUsage();
                    UiHelper.sleepMillis(AppSettings.responseRepaintSleep);
                    screen.flush();
                }
            }
            catch(Exception e) // a failed request ends only itself: the loop goes on with the next
            {
                processing = false;
                e.printStackTrace();
                (new StringBuffer()).append("T-EXIT!:").append(e.toString()).append(":").append(e.getMessage()).toString();
            }
        }
    }

    /**
     * Sets up one transfer: it clears the screen's notify and highlight state, shows a progress
     * popup, swaps soft keys and starts the fetch.
     */
    private boolean beginTransfer(ForecastRequest r)
    {
        screen.hideNotify();
        screen.clearHighlight();
        // The popup is reused while it is still on screen. This happens when a timed-out request
        // was requeued through suspend with reset true and un false, which keeps the popup.
        if(progressDialog == null || screen.getCurrentScreen() != progressDialog)
        {
            progressDialog = new ProgressBar("Connecting...");
            screen.showPopup(progressDialog);
        }
        if(AppSettings.blankSoftKey)
            screen.addCommand(Commands.blankCommand);
        if(AppSettings.mapOKKey)
            screen.removeCommand(Commands.okCommand);
        fetcher = HttpFetcher.start(r);
        // The shared fetch buffer is enlarged by brandBufSizeMod for type 6, and put back to
        // bufSize for later requests whenever its length differs.
        if(r.contentTypeIndex == 6 && AppSettings.brandBufSizeMod > 0)
            HttpFetcher.growBuffer(AppSettings.brandBufSizeMod);
        else
        if(AppSettings.brandBufSizeMod > 0 && HttpFetcher.bufferLength() != AppSettings.bufSize)
            HttpFetcher.allocateBuffer(AppSettings.bufSize);
        // With preImageGc set, the worker collects garbage and pauses 800 ms before monitoring
        // starts.
        if(AppSettings.preImageGc)
        {
            System.gc();
            try
            {
                Thread.sleep(800L);
            }
            catch(InterruptedException ie) { }
        }
        if(interrupted)
            return false;
        // Starts the inactivity clock that monitorTransfer compares against its timeout.
        lastActivityTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Polls the fetch every 225 ms until it stops running or suspend interrupts it, and returns
     * true in both cases; it returns false only after an inactivity timeout.
     */
    private boolean monitorTransfer(ForecastRequest r)
    {
        HttpFetcher fetcher = this.fetcher; // suspend() may null the fields from the event thread
        ProgressBar progressDialog = this.progressDialog;
        boolean dlCheck = true;
        int lastDl = 0;
        int retryTimeout = 0;
        // The request's own retryCount picks the timeout: 1 gives networkTimeout, 2 gives
        // networkTimeout2, and any other value, including 0, gives networkTimeout3.
        switch(r.retryCount)
        {
        case 1:
            retryTimeout = AppSettings.networkTimeout;
            break;

        case 2:
            retryTimeout = AppSettings.networkTimeout2;
            break;

        default:
            retryTimeout = AppSettings.networkTimeout3;
            break;
        }
        long timeout = retryTimeout;
        while(fetcher != null && fetcher.isRunning() && !interrupted)
        {
            if(fetcher.getState() == 1 && AppSettings.connShowNotify)
                screen.showNotify();
            if(fetcher.getState() == 5)
            {
                // Without a known total the bar shows 15%; with one, 3000 of 12000 bytes shows
                // 25%. Upload progress does not refresh lastActivityTime.
                int percent = 15;
                int current = fetcher.getUploadProgress();
                int total = fetcher.getRequestSize();
                if(total > 0)
                    percent = current * 100 / total;
                if(!interrupted)
                    progressDialog.setProgress(percent, "Uploading...");
            }
            if(fetcher.getState() == 2)
            {
                // The first poll in this state restarts the clock, and so does every change in the
                // byte count. The timeout therefore measures time without progress, not total
                // time: with a 30000 ms timeout, a download that stalls for over 30 s fails
                // however long it has already run.
                if(dlCheck)
                {
                    dlCheck = false;
                    lastActivityTime = System.currentTimeMillis();
                }
                int current = fetcher.getBytesReceived();
                if(current != lastDl)
                {
                    lastDl = current;
                    lastActivityTime = System.currentTimeMillis();
                }
                int percent = 15;
                int total = fetcher.getContentLength();
                if(total > 0)
                    percent = current * 100 / total;
                if(!interrupted)
                    progressDialog.setProgress(percent, "Downloading...");
            }
            if(System.currentTimeMillis() - lastActivityTime > timeout)
            {
                Entity errKind = new Entity();
                errKind.kind = 1;
                // requeue the request until the retry limit is reached
                if(retryCount != maxRetries && (r.requestType != 0 || !r.sprintLbs))
                {
                    suspend(screen, true, false);
                    UiHelper.sleepMillis(1000);
                    retryCount++;
                    enqueue(r);
                    return false;
                }
                retryCount = 0;
                String message = "We are unable to communicate with the servers. Please try again.";
                boolean showRetry = true;
                // Flagged type 0 and type 1 requests get their own text and no retry option.
                if(r.requestType == 0 && r.sprintLbs)
                {
                    message = (new StringBuffer()).append(message).append(UiStrings.zipcodePrompt).toString();
                    showRetry = false;
                }
                if(r.requestType == 1 && r.sprintLbs)
                {
                    message = "We are unable to communicate with the server. Press the middle button to view the weather at your last known location.";
                    showRetry = false;
                }
                int errorType = 0;
                suspend(screen, showRetry, true);
                // With retry, the plain message is kept in parseErrorText, the dialog shows the
                // signal-strength text with handler code 42, and the request is stored in
                // screen.savedTask.
                if(showRetry)
                {
                    parseErrorText = message;
                    message = "We are unable to establish a data connection. Please check your signal strength and press the middle button to continue.";
                    r.screen = screen;
                    errorType = 42;
                    screen.savedTask = r;
                }
                alert = UiHelper.createTextDialog("Timeout", message);
                alert.setHandler(r.screen, errorType);
                if(AppSettings.mapOKKey)
                    screen.addCommand(Commands.okCommand);
                if(AppSettings.blankSoftKey)
                    screen.removeCommand(Commands.blankCommand);
                // For a flagged type 1 request the handler is replaced with code 20 on screen; for
                // a flagged type 0 request a PhoneEntryForm is created before the dialog appears.
                if(r.requestType == 1 && r.sprintLbs)
                    alert.setHandler(screen, 20);
                if(r.requestType == 0 && r.sprintLbs)
                    new PhoneEntryForm(this, session, screen, true);
                screen.showPopup(alert);
                screen.refresh();
                screen.flush();
                return false;
            }
            UiHelper.sleepMillis(225);
        }
        return true;
    }

    /**
     * Called only after monitorTransfer returned true without an interruption. It returns the
     * parsed Entity on the success path and null when an error dialog is shown.
     */
    private Entity handleResponse(ForecastRequest r)
    {
        boolean forceUi = false;
        int errorType = 0;
        String errorMessage = null;
        String title = "Problem";
        // In fetch state 4 nothing is parsed and r.note becomes the error text; in any other state
        // the reply is parsed.
        if(fetcher.getState() != 4)
        {
            progressDialog.setProgress(100, "Downloading...");
            retryCount = 0;
            try
            {
                Entity resp = Entity.create(r);
                scale = r.scale;
                // Flags a new message when the reply's note differs from the saved last message
                // id.
                if(!session.lastMessageId.equals(resp.note))
                    hasNewMessage = true;
                // Only kind 21 counts as success; every other kind falls through to the error
                // dialog.
                if(resp.kind == 21)
                {
                    // The previous display's item type is remembered for extended requests, and
                    // unless refreshAlways is set that display is released before the new payload
                    // is loaded.
                    if(currentDisplay != null)
                    {
                        lastContentType = currentDisplay.getItemType();
                        if(!AppSettings.refreshAlways)
                        {
                            currentDisplay.release();
                            currentDisplay = null;
                        }
                    }
                    // Type 27 replies go through saveToStream; all others go through
                    // loadFromStream.
                    if(r.contentTypeIndex == 27)
                        resp.saveToStream();
                    else
                        resp.loadFromStream();
                    // A suspend during loading drops the result, with no connection release and no
                    // dispatch.
                    if(interrupted)
                        return resp;
                    releaseConnection(screen);
                    dispatchResponse(resp, r);
                    parseErrorText = null;
                    return resp;
                }
                releaseConnection(screen);
                errorMessage = resp.message;
                if(AppSettings.demoMode && (r.requestType == 1 || r.requestType == 0))
                    screen.addCommand(Commands.buyCommand);
                if(errorMessage == null || "".equals(errorMessage.trim()))
                    errorMessage = "There has been an error reading the response from the server.";
                // Kind 24 uses secondaryMessage when it is set, adds the Yes command and takes the
                // brand title. Kind 25 uses handler code 14 and, outside demoMode, deletes all
                // saved stores. Kind 28 shows the expiry text and the buy command; forceUi keeps
                // the flagged-request text below from being added.
                if(resp.kind == 24)
                {
                    if(UiStrings.secondaryMessage != null)
                        errorMessage = UiStrings.secondaryMessage;
                    screen.addCommand(UiHelper.yesCommand);
                    title = AppSettings.brandName;
                } else
                if(resp.kind == 25)
                {
                    errorType = 14;
                    errorMessage = resp.message;
                    if(!AppSettings.demoMode)
                        SaveData.deleteAllStores();
                } else
                if(resp.kind == 28)
                {
                    screen.addCommand(Commands.buyCommand);
                    title = "Application Expired";
                    errorMessage = AppSettings.prepaidExpireMsg;
                    screen.flush();
                    forceUi = true;
                }
            }
            catch(Exception ex)
            {
                errorMessage = "Network Error: there was a problem reading the response from the server. Please try again.";
                parseErrorText = (new StringBuffer()).append("Parse error: ").append(ex.toString()).append(":").append(ex.getMessage()).append("\n").toString();
                // A payload under 200 bytes is appended whole; a longer one adds only its first 30
                // bytes. So a 150-byte payload adds all 150 bytes, and a 500-byte one adds 30.
                parseErrorText = r.payloadLength < 200 ? (new StringBuffer()).append(parseErrorText).append(new String(r.payload, 0, r.payloadLength)).toString() : (new StringBuffer()).append(parseErrorText).append(new String(r.payload, 0, 30)).toString();
            }
            catch(OutOfMemoryError oome)
            {
                errorMessage = UiStrings.lowMemoryMessage;
                // lowMemory changes the soft keys below: back is removed and exit is shown.
                r.lowMemory = true;
                parseErrorText = (new StringBuffer()).append("Parse error: ").append(oome.toString()).append(":").append(oome.getMessage()).append("\n").toString();
                parseErrorText = r.payloadLength < 200 ? (new StringBuffer()).append(parseErrorText).append(new String(r.payload, 0, r.payloadLength)).toString() : (new StringBuffer()).append(parseErrorText).append(new String(r.payload, 0, 30)).toString();
            }
        } else
        {
            errorMessage = r.note;
        }
        retryCount = 0;
        // Every failure raises the screen's error count. After more than two failures on type 0 or
        // 1 requests, exit is removed (unless addExit is set) and back is added.
        screen.errorCount++;
        if(r.requestType == 0 && !forceUi && r.sprintLbs)
        {
            errorMessage = (new StringBuffer()).append(errorMessage).append("\n").append(UiStrings.zipcodePrompt).toString();
            new PhoneEntryForm(this, session, screen, true);
        }
        if(r.requestType == 1 && r.sprintLbs && !forceUi)
            errorMessage = (new StringBuffer()).append(errorMessage).append("\n\n").append("We are unable to communicate with the server. Press the middle button to view the weather at your last known location.").toString();
        if((r.requestType == 0 || r.requestType == 1) && screen.getErrorCount() > 2)
        {
            if(!AppSettings.addExit)
                screen.removeCommand(Commands.exitCommand);
            if(AppSettings.exitPlaceholder)
                screen.removeCommand(Commands.blankCommand);
            screen.addCommand(Commands.backCommand);
        }
        if(r.lowMemory)
        {
            screen.removeCommand(Commands.backCommand);
            if(AppSettings.exitPlaceholder)
                screen.addCommand(Commands.blankCommand);
            screen.addCommand(Commands.exitCommand);
        }
        if(AppSettings.mapOKKey)
            screen.addCommand(Commands.okCommand);
        if(AppSettings.blankSoftKey)
            screen.removeCommand(Commands.blankCommand);
        // Calling suspend with un true closes the progress popup before the dialog appears; reset
        // false also runs the cancel and selected-name cleanup.
        suspend(screen, false, true);
        alert = UiHelper.createTextDialog(title, errorMessage);
        alert.setHandler(r.screen, errorType);
        screen.showPopup(alert);
        this.screen.repaint();
        screen.refresh();
        return null;
    }

    /**
     * Acts on a successful reply by its type. Types 0 to 6, 18 to 21, 26 and 28 update the
     * session, the location manager or dialogs; types 10 to 17 and 27 build a BaseScreen that is
     * installed at the end.
     */
    private void dispatchResponse(Entity resp, ForecastRequest r)
    {
        BaseScreen disp = null;
        switch(resp.type)
        {
        case 0:
            session.settings = (RequestParams)resp;
            // Under sprintLbsActive, a request that is not flagged selects index 1, and a flagged
            // one selects index 0 with the reply's label as both home and current name. Without
            // sprintLbsActive the index is unchanged.
            if(AppSettings.sprintLbsActive && screen.backNavigator != null && !isEnabled())
                session.currentIndex = 1;
            else
            if(AppSettings.sprintLbsActive && !r.sprintLbs)
                session.currentIndex = 1;
            else
            if(AppSettings.sprintLbsActive)
            {
                session.currentIndex = 0;
                session.homeName = resp.label;
                session.currentName = session.homeName;
            }
            session.reset = false;
            // Keeps the previous lastCode unless the pending entry's phone field holds non-empty
            // text.
            session.lastCode = midlet.pendingEntry.phoneField == null || "".equals(midlet.pendingEntry.phoneField.getText()) ? session.lastCode : midlet.pendingEntry.phoneField.getText();
            session.saveToStore();
            midlet.pendingEntry = null;
            // The first forecast is requested at once; its query now carries the new settings'
            // requestQuery.
            requestLoad(false);
            if(screen.getCurrentScreen() instanceof Popup)
                screen.dismissMenu();
            MainCanvas.sizeReady = true;
            return;

        case 1:
            midlet.resetState();
            screen.setDebugKeys(false);
            screen.setNavigator(this);
            locationManager = LocationManager.getInstance(screen, this);
            if(session.text != null && !"".equals(session.text.trim()))
                showPendingMessage();
            // When the saved skin key differs from the brand title, a type 6 request is queued;
            // its reply is handled by case 6 below.
            if(!session.skin.entryKey.equals(midlet.brand.title))
                send(new ForecastRequest(6, r.screen));
            MainCanvas.sizeReady = true;
            return;

        case 2:
            locationManager.restoreLocations(false);
            locationManager.goBack();
            break;

        case 3:
            screen.dismissMenu();
            screen.addCommand(Commands.helpCommand);
            // When the request's currentIndex is above its deletedIndex, the session index moves
            // down by one (current 3 and deleted 1 give 2) and is saved; otherwise the location
            // manager is closed.
            if(r.currentIndex > r.deletedIndex)
            {
                session.currentIndex--;
                session.saveToStore();
                locationManager.restoreLocations(true);
                screen.refresh();
                return;
            }
            locationManager.close(false);
            break;

        case 4:
            locationManager.restoreLocations(false);
            locationManager.close(r.persistent);
            if(session.text != null && !"".equals(session.text.trim()))
                showPendingMessage();
            break;

        case 5:
            screen.dismissMenu();
            screen.dismissMenu();
            session.setLocationValue(r.hoidSpec, r.newName);
            locationManager.restoreLocations(true);
            screen.refresh();
            screen.addCommand(Commands.helpCommand);
            // Renaming the current location also records it as fallbackName and queues a type 4
            // request for it.
            if(r.hoidSpec != null && r.hoidSpec.equals(session.getCurrentName()))
            {
                ForecastRequest nwr = new ForecastRequest(4, r.screen);
                nwr.hoidSpec = r.hoidSpec;
                session.fallbackName = r.hoidSpec;
                send(nwr);
            }
            break;

        case 6:
            p brand = (p)resp;
            screen.refresh();
            // Only a reply with a nonzero count that is loaded is stored and applied; a saveToRms
            // result of 1 shows a memory warning.
            if(brand.count != 0 && brand.loaded)
            {
                int ret = brand.saveToRms();
                midlet.brand = brand;
                AppSettings.appName = brand.caption;
                AppSettings.brandName = brand.info;
                if(ret == 1)
                    alert = screen.showAlert(screen, "Memory Error", (new StringBuffer()).append(AppSettings.appName).append(" may not function properly, please free up memory.").toString(), null);
            }
            MainCanvas.sizeReady = true;
            return;

        case 10:
        case 12:
        case 13:
            disp = new AnimatedScreen();
            break;

        case 11:
            disp = new WeatherMapScreen();
            break;

        case 14:
            disp = new LightningScreen();
            break;

        case 15:
            disp = new StormWatchScreen();
            break;

        case 16:
            disp = new AlertScreen();
            break;

        case 17:
            // A reply to a request marked closed is dropped without any screen change.
            if(r.closed)
                return;
            disp = new ForecastScreen();
            screen.refresh();
            break;

        case 18:
            session.setLocationState(r.hoidSpec, r.alertFlags);
            screen.extraOptions.showAlertSet();
            return;

        case 19:
            session.copyFrom(resp);
            if(r.email != null)
                screen.extraOptions.showEmailConfirm();
            else
            if(r.confirmCode != null)
                screen.extraOptions.showConfirmCode();
            else
            if(AppSettings.notifyMeSimpleReg)
                screen.extraOptions.showNotifyMe();
            else
                screen.extraOptions.showAlertConfig();
            return;

        case 20:
            session.copyFrom(resp);
            screen.extraOptions.showSnoozeStatus();
            return;

        case 21:
            // Saving the id here means the same note will not set hasNewMessage on later replies.
            session.lastMessageId = resp.note;
            session.saveToStore();
            screen.showDetails(resp, "Messages");
            return;

        case 26:
            screen.dismissMenu();
            screen.refresh();
            alert = screen.showAlert(screen, "Fish Export", "Message Sent! You will soon receive an email with your fish data.", null);
            alert.setHandler(r.screen, 37);
            break;

        case 27:
            // this display is loaded by class name
            try
            {
                disp = (BaseScreen)Class.forName("phone.ImageStrip").newInstance();
            }
            catch(Exception ex)
            {
                throw new RuntimeException((new StringBuffer()).append("Missing class ").append(ex.getMessage()).toString());
            }
            break;

        case 28:
            screen.showDetails(resp, SaveData.getInstance().getTrackName());
            break;

        default:
            break;
        }
        // The new display is shown before the old one is released; lastContentType then feeds
        // prepareRequest for extended requests.
        if(disp != null)
        {
            disp.setup(this, resp.type);
            disp.setItem(resp);
            screen.switchToScreen(disp);
            if(currentDisplay != null)
                currentDisplay.release();
            currentDisplay = disp;
            lastContentType = currentDisplay.getItemType();
        }
    }

    /**
     * Shows session.text in a dialog and swaps the exit command for back.
     */
    private void showPendingMessage()
    {
        alert = UiHelper.createTextDialog(AppSettings.brandName, (new StringBuffer()).append(session.text).append("\n\n").append("Press the middle button to view the weather at your last known location.").toString());
        alert.setHandler(screen, 0);
        screen.addCommand(Commands.backCommand);
        screen.removeCommand(Commands.exitCommand);
        if(AppSettings.exitPlaceholder)
            screen.removeCommand(Commands.blankCommand);
        screen.showPopup(alert);
        screen.repaint();
        screen.refresh();
    }

    public static boolean isEnabled()
    {
        return true;
    }

    public MyCastMidlet midlet;
    protected SaveData session;
    private HttpFetcher fetcher;
    /**
     * Pending requests, oldest first; they are touched only under this object's monitor, in
     * enqueue and in the synchronized block of run.
     */
    protected Vector requestQueue;
    /**
     * Set by suspend and cleared when the worker takes the next request; it is checked between
     * transfer steps to drop the current request.
     */
    protected volatile boolean interrupted;
    /**
     * True from taking a request until monitorTransfer ends, and again after a reply is handled;
     * isBusy combines it with progressDialog.
     */
    protected volatile boolean processing;
    /**
     * Set by cancel, cleared by send, and read by suspend.
     */
    private volatile boolean pendingUi;
    protected volatile boolean stopped;
    public boolean initialized;
    /**
     * The last time, in ms, the transfer showed activity; monitorTransfer times out when the
     * current time minus this value exceeds the timeout.
     */
    protected long lastActivityTime;
    protected MainCanvas screen;
    protected volatile ProgressBar progressDialog;
    private BaseScreen currentDisplay;
    private LocationManager locationManager;
    public Popup alert;
    public String parseErrorText;
    /**
     * Counts consecutive timeouts across requests; it is reset by any handled reply and by the
     * final timeout.
     */
    private int retryCount;
    private static int maxRetries = 2;
    private int scale;
    /**
     * Item type of the last display shown; it is -1 until one has been shown.
     */
    int lastContentType;
    public boolean hasNewMessage;
    public String lastMessageId;
}
