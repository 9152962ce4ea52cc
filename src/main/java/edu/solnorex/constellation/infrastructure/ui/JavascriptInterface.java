package edu.solnorex.constellation.infrastructure.ui;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import edu.solnorex.constellation.contracts.Annotation;
import edu.solnorex.constellation.utils.ScreenUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import roboguice.util.Ln;

/**
 * Javascript Interface class for all functionality between webview and javascript
 */
public class JavascriptInterface
{
    /**
     * Must be set through setWebView before any call that runs script. The page script calls back
     * through an object named Android, so this instance must be registered under that name.
     */
    private ConstellationWebView _webView;

    /**
     * All ids hold the number that follows the 'w' in the page's element ids. -1 means no
     * selection.
     */
    private int _anchorElementId = -1;
    private int _oldAnchorElementId = -1;
    private int _flyingElementId = -1;
    private int _oldFlyingElementId = -1;
    private int _annotationStart = -1;
    private int _annotationEnd = -1;
    /**
     * Set in onTouchUp. It tells upTouchElement, which the page calls later, which handle moved.
     */
    private boolean _rightSelector;

    private Application _application;

    /**
     * The selection color. highlightRange asks the page to send the text back only when the color
     * matches this, ignoring case. Stored highlights in this same color therefore also update the
     * current content.
     */
    private String HTML_COLOR_DEFAULT = "rgba(94,192,255,0.35)";

    // Get Content currently
    private String _currentContent = "";
    
    // Map for getting string content for a range of elements
    // Written on the view's thread and read on the page's bridge thread.
    private Map<String, StringForRangeCallback> _stringForRangeCallbackMap = Collections.synchronizedMap(new HashMap<String, StringForRangeCallback>());

    /**
     * Constructor
     *
     * @param application The Android application associated with Constellation
     */
    public JavascriptInterface(Application application)
    {
        _application = application;
    }

    /**
     * Sets the webview associated with this Javascript interface
     *
     * @param webView The webview extend from Constellation
     */
    public void setWebView(ConstellationWebView webView)
    {
        _webView = webView;
    }

    /**
     * Gets the start of the current annotation.
     *
     * @return The id of the start element for the current annotation of -1 if none.
     */
    public int getCurrentAnnotationStart()
    {
        return _annotationStart;
    }

    /**
     * Gets the end of the current annotation.
     *
     * @return The id of the end element for the current annotation of -1 if none.
     */
    public int getCurrentAnnotationEnd()
    {
        return _annotationEnd;
    }
    
    /**
     * Gets the content of the current range of elements
     *
     * @return The content of the current range of elements.
     */
    public String getCurrentContent()
    {
    	return _currentContent;
    }

    /**
     * Set the start and end of the current annotation range.
     *
     * @param rightSelector       Whether the right selector is currently moving
     * @param anchorElementId     The start of the annotation id
     * @param oldAnchorElementId  The old start id of the annotation
     * @param flyingElementId     The end of the annotation id
     * @param oldFlyingElementId  The old end of the annotation id
     */
    public void setElementIds(boolean rightSelector, int anchorElementId, int oldAnchorElementId,
                              int flyingElementId, int oldFlyingElementId)
    {
        // The old ids are what the next drag is compared against.
        _rightSelector = rightSelector;
        _anchorElementId = anchorElementId;
        _oldAnchorElementId = oldAnchorElementId;
        _flyingElementId = flyingElementId;
        _oldFlyingElementId = oldFlyingElementId;
    }

    /**
     * Initialisation for all Javascript
     */
    public void initJavascript()
    {
        // Show Toast
        _webView.loadUrl("javascript:function showToast(toast) {" +
                                 "Android.showToast(toast);" +
                         "}");
        // For getting element based on X,Y of the view
        _webView.loadUrl("javascript:function getPos(el) {" +
                                 "var origEl = el;" +
                                 "for (var lx=0, ly=0; el != null; " +
                                         "lx += el.offsetLeft, ly += el.offsetTop, el = el.offsetParent);" +
                                 "return {x: lx, y: ly, wide: lx + origEl.offsetWidth, high: ly + origEl.offsetHeight};" +
                         "}");
        // Get element info (x,y, largest x and y)
        _webView.loadUrl("javascript:function elementInfo(el) {" +
                                 "var pos = getPos(el);" +
                                 "return '' + el.id + ',' + pos.x + ',' + pos.y + ',' + pos.wide + ',' + pos.high + ',' + el.firstChild.data;" +
                         "}");
        // Finds element by XY
        _webView.loadUrl("javascript:function getElementByXY(x, y) {" +
                                 "var el = document.elementFromPoint(x, y);" +
                                 "if (el.tagName.toLowerCase() == 'span') {" +
                                         "return elementInfo(el);" +
                                 "}" +
                         "}");
        // Finds the element at XY where a drag ends and reports it
        _webView.loadUrl("javascript:function getUpTouchElementByXY(x, y, width) {" +
                                 "var info = findElementByXY(x, y, width);" +
                                 "if (info) {" +
                                         "Android.upTouchElement(info);" +
                                 "}" +
                         "}");
        //finds the element by XY, and gradually tries veriations around this from x down and y down
        _webView.loadUrl("javascript:function findElementByXY(x, y, width) {" +
                                 "var element;" +
                                 "do {" +
                                         "element = getElementByXY(x, y);" +
                                         "if (x - 5 > 0) {" +
                                                 "x -= 5;" +
                                         "}" +
                                         "if (y - 5 > 0){" +
                                                 "y -= 5;" +
                                         "}" +
                                 "} while (element == null && (y > 5 || x > 5));" +
                                 "return element;" +
                         "}");
        // Finds element by XY for a single touch.
        _webView.loadUrl("javascript:function getTouchElementByXY(x, y) {" +
                                 "var info = getElementByXY(x, y);" +
                                 "if (info) {" +
                                         "Android.gotElement(info);" +
                                 "}" +
                         "}");
        // Finds element by long touch by X,Y.
        _webView.loadUrl("javascript:function getLongTouchElementByXY(x, y) {" +
                                 "var info = getElementByXY(x, y);" +
                                 "if (info) {" +
                                         "Android.longTouchElement(info);" +
                                 "} else {" +
                                         "info = getElementByXY(x, y + 10);" +
                                         "if (info) {" +
                                                 "Android.longTouchElement(info);" +
                                         "} else {" +
                                                 "info = getElementByXY(x, y - 10);" +
                                                 "if (info) {" +
                                                         "Android.longTouchElement(info);" +
                                                 "} else {" +
                                                         "Android.longTouchElement(null);" +
                                                 "}" +
                                         "}" +
                                 "}" +
                         "}");

        // Highlight range of text
        _webView.loadUrl("javascript:function highlightRange(start, end, color, getContent) {" +
                                 "var content = '';" +
                                 "do {" +
                                         "var id = 'w' + start;" +
                                         "var el = document.getElementById(id);" +
                                         "el.style.backgroundColor = color;" +
                                         "content += el.innerText;" +
                                         "start++;" +
                                 "}while(start <= end);" +
                                 "if (getContent == 1) {" +
                                 "Android.rangeContent(content);" +
                                 "}" +
                         "}");

        // Insert Image
        _webView.loadUrl("javascript:function insertNoteImage(startId, image) {" +
                                 "var id = 'w' + startId;" +
                                 "var el = document.getElementById(id);" +
                                 "if (el && (el.childNodes.length <= 1)) {" +
                                         "el.innerHTML = \"<img src='file:///android_asset/\" + image + \"'/>\" + el.innerHTML;" +
                                 "}" +
                         "}");

        // Remove Image
        _webView.loadUrl("javascript:function removeNoteImage(startId) {" +
                                 "var id = 'w' + startId;" +
                                 "var el = document.getElementById(id);" +
                                 "var content = '';" +
                                 "if (el) {" +
                                       "content = el.innerHTML;" +
                                       "content = content.substring(content.indexOf('>') + 1);" +
                                       "el.innerHTML = content;" +
                                 "}" +
                         "}");

        // Change Image
        _webView.loadUrl("javascript:function changeNoteImage(startId, image) {" +
                             "var id = 'w' + startId;" +
                             "var el = document.getElementById(id);" +
                             "if (el) {" +
                                   "var imageTag = el.firstChild;" +
                                   "if (imageTag.tagName.toLowerCase() == 'img') {" +
                                      "imageTag.src='file:///android_asset/' + image;" +
                                   "}" +
                             "}" +
                         "}");

        // Get position of an element
        _webView.loadUrl("javascript:function getElementPos(startId) {" +
                             "var id = 'w' + startId;" +
                             "var el = document.getElementById(id);" +
                             "if (el) {" +
                                 "var info = elementInfo(el);" +
                                 "Android.gotElementXY(info);" +
                             "} else {" +
                                  "Android.gotElementXY('');" +
                             "}" +
                         "}");

        //get position of an anchor
        _webView.loadUrl("javascript:function getAnchorPos(anchor) {" +
                                "var el = document.getElementById(anchor);" +
                                "if (el) {" +
                                         "var info = elementInfo(el);" +
                                         "Android.gotElementXY(info);" +
                                "} else {" +
                                         "Android.gotElementXY('');" +
                                "}" +
                         "}");
        
        // Get Video and set on click for playing video in native player
        _webView.loadUrl("javascript:function handleVideoClick() {" +
                                "Android.playVideo(this.src);" +
                         "} " +
                         "var videos = document.getElementsByTagName('video') || [];" +
                         "for (var i = 0; i < videos.length; i++) {" +
                                "videos[i].onclick = handleVideoClick;" +
                         "}");

        // Return String for range
        _webView.loadUrl("javascript:function stringForRange(start, end) {" +
                              "var i = start;" +
                              "var content = '';" +
                              "do {" +
                                   "var id = 'w' + i;" +
                                   "var el = document.getElementById(id);" +
                                   "content += el.innerText;" +
                                   "i++;" +
                              "}while(i <= end);" +
                              "Android.returnStringForRange(start, end, content);" +
                      "}");
    }

    /**
     * Gets the element id for a long touch, also trying just below and above the given position
     *
     * @param x The x position of the view
     * @param y The y position of the view
     * @return The element id, or null if none was found
     */
    Integer getLongTouchElementByXY(int x, int y)
    {
        // Same order as the page script: the touch point, then 10 below, then 10 above.
        Integer elementId = getElementByXY(x, y);
        if (elementId != null)
        {
            return elementId;
        }
        Integer belowElementId = getElementByXY(x, y + 10);
        if (belowElementId != null)
        {
            return belowElementId;
        }
        Integer aboveElementId = getElementByXY(x, y - 10);
        if (aboveElementId != null)
        {
            return aboveElementId;
        }
        return null;
    }

    /**
     * Gets the element id for the element in the given position
     *
     * @param x The x position of the view
     * @param y The y position of the view
     * @return The element id
     */
    Integer getElementByXY(int x, int y)
    {
        return 1; // Example
    }

    /**
     * Handles a long touched element
     *
     * @param elementId The id of the touched element
     */
    void longTouchElement(Integer elementId)
    {
        // Example
    }

    /**
     * Replaces all iframes with anchors that can be clicked to show the video
     */
    public void replaceIframes()
    {
        // Checks whether a source belongs to a known video host
        _webView.loadUrl("javascript:function isVideo(src) {" +
                                 "return /ne\\\\\\.edgecastcdn\\\\\\.net/.test(src) ||" +
                                        "/searchcenter\\\\\\.intelecomonline\\\\\\.net/.test(src) ||" +
                                        "/digital\\\\\\.films\\\\\\.com/.test(src);" +
                         "}");
        // Each iframe in the page is swapped for a link to its source, built by createAnchor.
        _webView.loadUrl("javascript:function replaceIframes() {" +
                                 "var iframes = document.getElementsByTagName('iframe')," +
                                 "    i," +
                                 "    a," +
                                 "    iframe," +
                                 "    iframeParent;" +
                                 "for (i=0; i<iframes.length; i++) {" +
                                         "iframe = iframes[i];" +
                                         "iframeParent = iframe.parentNode;" +
                                         "a = createAnchor(iframe.src);" +
                                         "iframeParent.insertBefore(a, iframe);" +
                                         "iframeParent.removeChild(iframe);" +
                                 "}" +
                         "}");
        _webView.loadUrl("javascript:function createAnchor(src) {" +
                                 "var a = document.createElement('a');" +
                                 "a.href = src;" +
                                 "a.appendChild(document.createTextNode(\"Click here to view video\"));" +
                                 "return a;" +
                         "}");
        // Runs after both functions are defined. The page resolves createAnchor only when
        // replaceIframes calls it.
        _webView.loadUrl("javascript:replaceIframes()");
    }

    /**
     * Removes all highlight text and annotations.
     */
    public void textSelectOff()
    {
        // Clears the selection, then redraws the stored highlights that the transparent pass may
        // have wiped where they overlap. The script text is built right away, so resetting the ids
        // afterwards does not change it. Posted scripts run in call order.
        highlightRange(_annotationStart, _annotationEnd, "transparent");
        drawAllHighlights();
        // Back to the no-selection state that onTouchUp checks for.
        _oldFlyingElementId = _flyingElementId = _oldAnchorElementId = _anchorElementId = _annotationEnd =
                _annotationStart = -1;
    }

    /**
     * Loads the javascript for getting element at XY for end drag Position
     *
     * @param x             The x position of the finger at touch up
     * @param y             The y position of the finger at touch up
     * @param rightSelector Whether the right selector is being used or not
     */
    public void onTouchUp(int x, int y, boolean rightSelector)
    {
        // The view width is sent to the page in dp, not pixels.
        int dpWidth = ScreenUtil.pxToDp(_application.getResources(), _webView.getWidth());

        // Make sure positions are set properly before loading (touch can sometimes be @ XY incorrectly)
        if (_anchorElementId >= 0 && _flyingElementId >= 0)
        {
            // A drag end is looked up only while a selection exists, with both ids set. Otherwise
            // the touch is ignored.
            _rightSelector = rightSelector;
            final String executeStatement = "javascript:getUpTouchElementByXY(" + x + " ," + y + " ," + dpWidth + ")";
            // loadUrl is posted so it runs on the view's thread. The page answers through
            // upTouchElement.
            _webView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    _webView.loadUrl(executeStatement);
                }
            });
        }
    }

    /**
     * Gets called by javascript after getting final end element.
     * Highlights all boxes.
     *
     * @param elementInfo String containing element info(id, x, y, widthX, widthY,text)
     */
    @android.webkit.JavascriptInterface
    public void upTouchElement(String elementInfo)
    {
        // Called by the web view on its own bridge thread, not the main thread. The info format is
        // id,x,y,wide,high,text, with x and y summed over the offset parents. The text comes last
        // and may hold commas, so only fields 0 to 4 are fixed.
        String[] results = elementInfo.split(",");
        if (results != null && results.length > 0)
        {
            Ln.v("Found highlight end text: " + results[results.length - 1]);
        }
        // The right handle moves the flying end. The left handle moves the anchor.
        if (_rightSelector)
        {
            handleRightSelectorUp(results);
        }
        else
        {
            handleLeftSelectorUp(results);
        }
        // Reports the box of the element where the drag ended: left, top, right and bottom in page
        // coordinates.
        _webView.onUpTouchSelectorPos(Float.parseFloat(results[1]), Float.parseFloat(results[2]),
                                      Float.parseFloat(results[3]), Float.parseFloat(results[4]));
    }

    /**
     * Handles the right selector dragging, making sure boxes get drawn/erased properly.
     *
     * @param results Element info
     */
    private void handleRightSelectorUp(String[] results)
    {
        // Drops the leading 'w'. A non-numeric rest throws NumberFormatException.
        _flyingElementId = Integer.valueOf(results[0].substring(1));
        // Check if moving forward or backward
        // Forward:
        if (_flyingElementId >= _anchorElementId)
        {
            // Forward case, with the anchor fixed. If the handle crossed over from before the
            // anchor, the old backward range is cleared first.
            if (_oldFlyingElementId < _anchorElementId)
            {
                highlightRange(_oldFlyingElementId, _anchorElementId, "transparent");
            }
            // Shrinking clears only the dropped tail. Example: anchor 10, old 15 and new 12 give
            // end 12 and clear 13 to 15.
            if (_flyingElementId < _oldFlyingElementId)
            {
                _annotationEnd = _flyingElementId;
                highlightRange(_flyingElementId + 1, _oldFlyingElementId, "transparent");
            }
            else
            {
                // Growing or crossing over recolors the whole range and resets the start to the
                // anchor.
                _annotationStart = _anchorElementId;
                _annotationEnd = _flyingElementId;
                highlightRange(_anchorElementId, _flyingElementId, HTML_COLOR_DEFAULT);
            }
        }
        // Backward:
        else
        {
            // Backward case. If the handle came from past the anchor, the old forward range is
            // cleared first.
            if (_oldFlyingElementId > _anchorElementId)
            {
                highlightRange(_anchorElementId, _oldFlyingElementId, "transparent");
            }
            // Shrinking toward the anchor. Example: anchor 10, old 3 and new 5 give start 6 and
            // clear 3 to 5.
            if (_flyingElementId > _oldFlyingElementId)
            {
                _annotationStart = _flyingElementId + 1;
                highlightRange(_oldFlyingElementId, _flyingElementId, "transparent");
            }
            else
            {
                // A backward range excludes both the anchor and the flying element. Example:
                // anchor 10 and flying 5 color 6 to 9.
                _annotationStart = _flyingElementId + 1;
                _annotationEnd = _anchorElementId - 1;
                highlightRange(_annotationStart, _annotationEnd, HTML_COLOR_DEFAULT);
            }
        }
        // Kept for the next drag, which is compared against it.
        _oldFlyingElementId = _flyingElementId;
    }

    /**
     * Handles the left selector dragging, making sure boxes get drawn/erased properly.
     *
     * @param results Element info
     */
    private void handleLeftSelectorUp(String[] results)
    {
        // Parsed the same way as for the right handle.
        _anchorElementId = Integer.valueOf(results[0].substring(1));
        // Check if moving forward or backward
        // Forward:
        if (_anchorElementId <= _flyingElementId)
        {
            // Forward case, with the flying end fixed. A crossover from past the flying end clears
            // the old range first.
            if (_oldAnchorElementId > _flyingElementId)
            {
                highlightRange(_flyingElementId, _oldAnchorElementId, "transparent");
            }
            // The anchor moved right, so the range shrinks. Example: old 4 and new 7 give start 7
            // and clear 4 to 6.
            if (_anchorElementId > _oldAnchorElementId)
            {
                _annotationStart = _anchorElementId;
                highlightRange(_oldAnchorElementId, _anchorElementId - 1, "transparent");
            }
            else
            {
                // The anchor moved left or stayed, so anchor to flying is recolored.
                _annotationStart = _anchorElementId;
                _annotationEnd = _flyingElementId;
                highlightRange(_anchorElementId, _flyingElementId, HTML_COLOR_DEFAULT);
            }
        }
        // Backward:
        else
        {
            // Backward case. A crossover from before the flying end clears the old range first.
            if (_oldAnchorElementId < _flyingElementId)
            {
                highlightRange(_oldAnchorElementId, _flyingElementId, "transparent");
            }
            // The anchor moved back toward the flying end. Example: old 14 and new 12 give end 11
            // and clear 12 to 14.
            if (_anchorElementId < _oldAnchorElementId)
            {
                _annotationEnd = _anchorElementId - 1;
                highlightRange(_anchorElementId, _oldAnchorElementId, "transparent");
            }
            else
            {
                // As for the right handle, a backward range excludes both ends. Example: flying 5
                // and anchor 10 color 6 to 9.
                _annotationStart = _flyingElementId + 1;
                _annotationEnd = _anchorElementId - 1;
                highlightRange(_annotationStart, _annotationEnd, HTML_COLOR_DEFAULT);
            }
        }
        // Kept for the next drag.
        _oldAnchorElementId = _anchorElementId;
    }

    /**
     * Creates an annotation currently named highlight
     *
     * @param color The HTML color of the annotation
     */
    public void createHighlightAnnotation(String color)
    {
        // Uses the current range, so call this before textSelectOff resets the ids to -1.
        highlightRange(_annotationStart, _annotationEnd, color);
    }

    /**
     * Got long touch event. Now try to get touch event for element by taking surrounding elements into consideration
     *
     * @param x The x cord of the touch
     * @param y The y cord of the touch
     */
    public void onLongTouch(int x, int y)
    {
        // The page tries the point, then 10 below, then 10 above, and answers through
        // longTouchElement.
        final String executeStatement = "javascript:getLongTouchElementByXY(" + x + " ," + y + ")";
        _webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.loadUrl(executeStatement);
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void longTouchElement(String elementInfo)
    {
        // The page passes null when all three tries found nothing. The selection is then left as
        // it was.
        if (elementInfo != null)
        {
            String[] results = elementInfo.split(",");
            // The selection starts as the single touched element, so every id, old and current,
            // points at it.
            _oldAnchorElementId = _oldFlyingElementId = _anchorElementId = _flyingElementId = _annotationEnd =
                    _annotationStart = Integer.valueOf(results[0].substring(1));
            _webView.onLongTouchSelectorPos(Float.parseFloat(results[1]), Float.parseFloat(results[2]),
                                            Float.parseFloat(results[3]), Float.parseFloat(results[4]));
            // Drawn in the selection color, so the page also sends the element's text to
            // rangeContent.
            highlightRange(_annotationStart, _annotationEnd, HTML_COLOR_DEFAULT);
        }
    }

    /**
     * Check if user touches an annotation.
     *
     * @param x The x cord where pressed
     * @param y The y cord where pressed
     */
    public void checkIfTouchingAnnotation(float x, float y)
    {
        // The page answers through gotElement only when a span lies under the point.
        final String executeStatement = "javascript:getTouchElementByXY(" + x + " ," + y + ")";
        _webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.loadUrl(executeStatement);
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void gotElement(String elementInfo)
    {
        String[] results = elementInfo.split(",");
        int elementId = 0;
        if (results[0] != null && results[0].length() > 0)
        {
            try
            {
                elementId = Integer.valueOf(results[0].substring(1));
            }
            catch (NumberFormatException e)
            {
                Log.e("JavascriptInterface", e.getMessage());
                return;
            }
            // An annotation that starts at the touched element wins over one that only covers it,
            // so this first pass checks starts alone.
            for (Annotation annotation : _webView.getAnnotations())
            {
                if (elementId == annotation.getStartId())
                {
                    _webView.touchingAnnotation(annotation);
                    return;
                }
            }
            for (Annotation annotation : _webView.getAnnotations())
            {
                // Ranges are inclusive at both ends. The first match in list order is taken.
                if (elementId >= annotation.getStartId() && elementId <= annotation.getEndId())
                {
                    _webView.touchingAnnotation(annotation);
                    return;
                }
            }
        }
    }

    /**
     * Redraws the annotation's range with its current color
     *
     * @param annotation The current annotation being changed
     */
    public void changeHighlightColor(Annotation annotation)
    {
        highlightRange(annotation.getStartId(), annotation.getEndId(), annotation.getHTMLColor());
        // Clears the selected annotation once the redraw is queued.
        _webView.setSelectedAnnotation(null);
    }

    /**
     * Erase current highlight
     *
     * @param annotation The current annotation being Touched/being changed
     */
    public void deleteCurrentHighlight(Annotation annotation)
    {
        // A null annotation is ignored.
        if (annotation != null)
        {
            highlightRange(annotation.getStartId(), annotation.getEndId(), "transparent");
            _webView.setSelectedAnnotation(null);
        }
    }

    /**
     * Delete a note
     *
     * @param annotation The current annotation to be deleted
     */
    public void deleteCurrentNote(Annotation annotation)
    {
        if (annotation != null)
        {
            // The page strips everything up to the first '>', which is the image tag that
            // insertNoteImage put first.
            removeNoteImage(annotation.getStartId());
            _webView.setSelectedAnnotation(null);
        }
    }

    /**
     * Draw all highlights for current page
     */
    public void drawAllHighlights()
    {
        for (Annotation annotation : _webView.getAnnotations())
        {
            // Type 1 annotations are drawn as highlights and type 0 as notes. Other types are
            // skipped.
            if (annotation.getType() == Annotation.ANNOTATION_TYPE_HIGHLIGHT)
            {
                highlightRange(annotation.getStartId(), annotation.getEndId(), annotation.getHTMLColor());
            }
        }
    }

    /**
     * Draw all notes for current page
     */
    public void drawAllNotes()
    {
        for (Annotation annotation : _webView.getAnnotations())
        {
            if (annotation.getType() == Annotation.ANNOTATION_TYPE_NOTE)
            {
                insertNoteImage(annotation.getStartId(), getNotePng(annotation.getHTMLColor()));
            }
        }
    }

    /**
     * Highlight a specific range for range js with color
     *
     * @param start HighLight range start
     * @param end   HighLight range end
     * @param color Color to highlight with
     */
    public void highlightRange(int start, int end, String color)
    {
        // The color goes through toJavascriptString so it cannot end the literal early. The last
        // argument asks for the text back only for the selection color.
        final String executeStatement = "javascript:highlightRange(" + start + ", " + end + ", " + toJavascriptString(color) + ", " +
                                                (color.equalsIgnoreCase(HTML_COLOR_DEFAULT) ? 1 : 0) + ")";
        // Posted so loadUrl runs on the view's thread. Scripts run in the order they were posted.
        _webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.loadUrl(executeStatement);
            }
        });
    }
    
    /**
     * Returns the string for the range based on the start id and end id
     *
     * @param callback The callback with the string for range
     * @param start    HighLight range start
     * @param end      HighLight range end
     */
    public void getStringForRange(StringForRangeCallback callback, int start, int end)
    {
    	// Keyed as 'start:end', for example '4:9'. A second request for the same range before the
    	// answer replaces the first callback, which is then never called.
    	_stringForRangeCallbackMap.put(start + ":" + end, callback);
        final String executeStatement = "javascript:stringForRange(" + start + ", " + end + ")";
        // Calls loadUrl directly, not through post, so call this on the view's thread.
        _webView.loadUrl(executeStatement);
    }

    /**
     * Returns the string for the range based on the start id and end id
     *
     * @param start   HighLight range start
     * @param end     HighLight range end
     * @param content The text of the range
     */
    @android.webkit.JavascriptInterface
    public void returnStringForRange(String start, String end, String content)
    {
        // Rebuilt from the echoed numbers so it matches the key stored by getStringForRange.
        String key = Integer.parseInt(start) + ":" + Integer.parseInt(end);
    	StringForRangeCallback stringForRangeCallback = _stringForRangeCallbackMap.get(key);
        if (stringForRangeCallback != null)
        {
            stringForRangeCallback.stringContent(content);
        }
        // Removed even when no callback was found, so each key is answered at most once.
        _stringForRangeCallbackMap.remove(key);
    }

    /**
     * Stores the content of the currently highlighted range
     *
     * @param content The text of the range
     */
    @android.webkit.JavascriptInterface
    public void rangeContent(String content)
    {
        // The page sends this only for ranges drawn in the selection color.
        _currentContent = content;
    }

    /**
     * Creates a note annotation for given color.
     *
     * @param color The color of the note (HTML color string)
     */
    public void createNoteAnnotation(String color)
    {
        // The note goes on the start element of the current selection.
        insertNoteImage(_annotationStart, getNotePng(color));
    }

    /**
     * Inserts note icon based on the start id of the note.
     *
     * @param startId   The start id of the note
     * @param imageName The name of the image for this note
     */
    private void insertNoteImage(int startId, String imageName)
    {
        // The image name is quoted as given, and getNotePng returns only fixed names. The page
        // adds the image only when the element has at most one child node, so a note is not added
        // twice.
        final String executeStatement = "javascript:insertNoteImage(" + startId + ", '" + imageName + "')";
        _webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.loadUrl(executeStatement);
            }
        });
    }

    /**
     * Changes current note icon.
     *
     * @param annotation The selected annotation to have color changed
     */
    public void changeCurrentNoteAnnotationColor(Annotation annotation)
    {
        changeNoteImage(annotation.getStartId(), getNotePng(annotation.getHTMLColor()));
    }

    /**
     * Changes the note image for the element at the given id.
     *
     * @param startId   The start id of the element to have image changed
     * @param imageName The name of the new image
     */
    private void changeNoteImage(int startId, String imageName)
    {
        // Execute the javascript on the webview's thread
        final String executeStatement = "javascript:changeNoteImage(" + startId + ", '" + imageName + "')";
        _webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.loadUrl(executeStatement);
            }
        });
    }

    /**
     * Removes the image at the given start id.
     *
     * @param startId The start id of the element to remove the image from
     */
    private void removeNoteImage(int startId)
    {
        // Execute the javascript on the webview's thread
        final String executeStatement = "javascript:removeNoteImage(" + startId + ")";
        _webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.loadUrl(executeStatement);
            }
        });
    }

    /**
     * Loads JS to get an elements XY location
     *
     * @param startId The id of the element being searched for
     */
    public void getElementPositionForScroll(int startId)
    {
        // Execute the javascript on the webview's thread
        final String executeStatement = "javascript:getElementPos(" + startId + ")";
        _webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.loadUrl(executeStatement);
            }
        });
    }

    /**
     * Gets an anchors XY position
     *
     * @param anchor The anchor to be searched for
     */
    public void getAnchorPositionForScroll(String anchor)
    {
        // Execute the javascript on the webview's thread
        final String executeStatement = "javascript:getAnchorPos(" + toJavascriptString(String.valueOf(anchor)) + ")";
        // String.valueOf turns a null anchor into the text 'null', so the page then looks for an
        // element with that id.
        _webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                _webView.loadUrl(executeStatement);
            }
        });
    }

    /**
     * Builds a single-quoted JavaScript string literal for the given value.
     *
     * @param value The text to place in the literal
     * @return The JavaScript string literal
     */
    private static String toJavascriptString(String value)
    {
        // A null value throws NullPointerException.
        StringBuilder builder = new StringBuilder("'");
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c < 128 && Character.isLetterOrDigit(c))
            {
                builder.append(c);
            }
            else
            {
                String hex = Integer.toHexString(c);
                builder.append("\\u");
                for (int pad = hex.length(); pad < 4; pad++)
                {
                    builder.append('0');
                }
                builder.append(hex);
            }
        }
        return builder.append('\'').toString();
    }

    @android.webkit.JavascriptInterface
    public void gotElementXY(String elementInfo)
    {
        if (elementInfo != null)
        {
            String[] results = elementInfo.split(",");
            // The page sends '' when no element was found. Splitting that gives one field, so
            // nothing is reported.
            if (results.length >= 2)
            {
                // Only x and y are passed on, for scrolling.
                _webView.getElementXYCallback(Float.parseFloat(results[1]), Float.parseFloat(results[2]));
            }
        }
    }

    /**
     * Maps the three note colors, compared ignoring case, to asset image names. Any other color
     * gives an empty name.
     */
    private String getNotePng(String htmlColor)
    {
        if (htmlColor.equalsIgnoreCase("rgba(255,230,138,1.0)"))
        {
            return "note_orange.png";
        }
        if (htmlColor.equalsIgnoreCase("rgba(212,241,255,1.0)"))
        {
            return "note_blue.png";
        }
        if (htmlColor.equalsIgnoreCase("rgba(215,255,143,1.0)"))
        {
            return "note_green.png";
        }

        return "";
    }

    @android.webkit.JavascriptInterface
    public void playVideo(String uri)
    {
        // The uri is the src of the clicked video. Only videos already in the page when
        // initJavascript ran get this handler.
        _webView.playVideo(uri);
    }

    /**
     * Displays a Toast message
     *
     * @param toast Text to display
     */
    @android.webkit.JavascriptInterface
    public void showToast(String toast)
    {
        // Uses the application context, so the toast does not depend on an activity.
        Toast.makeText(_application.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Called through returnStringForRange with the text of the requested range, at most once per
     * request.
     */
    public interface StringForRangeCallback {
		public void stringContent(String content);
    }
}
