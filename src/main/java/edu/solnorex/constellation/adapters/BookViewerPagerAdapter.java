/*
 * Supplies the pages of a ViewPager that shows a book with one collapsed section per page. For
 * each position, instantiateItem looks up the collapsed section. Assessment sections become views
 * built by AssessmentViewFactory. Other sections become ConstellationWebViews: these read the
 * section's HTML file from the URL that BookContent gives, prepend a MathJax loader, and load the
 * result with that URL as the base. The book, sections, flow and web view listener come in through
 * setters, and the book and sections must be set before the pager asks for a count or a page.
 * setPrimaryItem tracks the visible section, and the saved state is the assessment data cache held
 * by AssessmentFactory.
 */
package edu.solnorex.constellation.adapters;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.google.inject.Inject;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.exceptions.BookContentReadingException;
import edu.solnorex.constellation.flows.BookViewerFlow;
import edu.solnorex.constellation.infrastructure.ui.AssessmentViewFactory;
import edu.solnorex.constellation.infrastructure.ui.ConstellationWebView;
import edu.solnorex.constellation.infrastructure.ui.ConstellationWebViewFactory;
import edu.solnorex.constellation.infrastructure.ui.CustomAdvancedWebview;
import edu.solnorex.constellation.infrastructure.ui.JavascriptInterface;
import edu.solnorex.constellation.infrastructure.ui.OnChapterSummaryListener;
import edu.solnorex.constellation.infrastructure.ui.OnContinueReadingListener;
import edu.solnorex.constellation.infrastructure.ui.OnLearningObjectiveListener;
import edu.solnorex.constellation.models.AssessmentDataCache;
import edu.solnorex.constellation.models.AssessmentFactory;
import edu.solnorex.constellation.models.BookContent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

public class BookViewerPagerAdapter extends PagerAdapter {
    public static final boolean mIsDebuggable = true;
    public static final String TAG = BookViewerPagerAdapter.class.getName();
    /**
     * HTML prepended to every text section. It loads MathJax and configures it to typeset text
     * between single dollar signs as inline math and text between double dollar signs as display
     * math. The math menu is hidden and the typeset text inherits the surrounding font.
     */
    public String mathJaxScript = "<script type='text/javascript'" +
            "src='https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.7/MathJax.js?config=TeX-AMS-MML_HTMLorMML'" +
            "id=\"MathJax-script\" async>" +
            "</script>" +
            "<script type='text/x-mathjax-config'>" +
            "MathJax.Hub.Config({ skipStartupTypeset: false," +
            "showMathMenu: false, " +
            "tex2jax: { inlineMath: [[\"$\", \"$\"]],displayMath:[[\"$$\", \"$$\"]] }," +
            "mtextFontInherit: true," +
            "CommonHTML:{scale: 100},});" +
            "\"MathJax.Hub.Register.StartupHook('End', () => {\\n\" +\n" +
            "\"window.hubReady.next();\\n\" +\n" +
            "\"window.hubReady.complete();\\n\" +\n" +
            "\"});\\n\"" +
            "</script>" +
            "<span id='math'></span>";
    protected BookContent bookContent;
    protected Application application;
    protected ConstellationWebViewFactory factory;
    private AssessmentFactory assessmentFactory;
    /**
     * Raw list as set by setBookAndBookSections. Every count and position is resolved against its
     * collapsed form, so positions refer to collapsed sections, not raw entries.
     */
    private List<BookSection> bookSections;
    private CustomAdvancedWebview.Listener webViewListener;
    private Book book;
    /**
     * Section of the page the pager last made primary; null until setPrimaryItem first runs.
     */
    private BookSection currentBookSection;
    private BookViewerFlow bookViewerFlow;
    private Activity activity;
    protected AssessmentViewFactory assessmentViewFactory;

    /**
     * Built by Guice injection; the book and sections are not known here and come later through
     * setBookAndBookSections.
     */
    @Inject
    public BookViewerPagerAdapter(BookContent bookContent, Application application,
                                  ConstellationWebViewFactory factory,
                                  AssessmentFactory assessmentFactory,
                                  AssessmentViewFactory assessmentViewFactory) {
        this.bookContent = bookContent;
        this.application = application;
        this.factory = factory;
        this.assessmentFactory = assessmentFactory;
        this.assessmentViewFactory = assessmentViewFactory;
    }

    /**
     * getCount, instantiateItem and setPrimaryItem all dereference bookSections, so this must run
     * before the adapter is attached to the pager.
     */
    public void setBookAndBookSections(Book book, List<BookSection> bookSections) {
        this.book = book;
        this.bookSections = bookSections;
    }

    /**
     * These listener setters forward to the shared AssessmentViewFactory, which builds the
     * assessment pages; the adapter keeps no reference of its own.
     */
    public void setOnLearningObjectiveListener(OnLearningObjectiveListener onLearningObjectiveListener) {
        assessmentViewFactory.setOnLearningObjectiveListener(onLearningObjectiveListener);
    }

    public void setOnChapterSummaryListener(OnChapterSummaryListener onChapterSummaryListener) {
        assessmentViewFactory.setOnChapterSummaryListener(onChapterSummaryListener);
    }

    public void setOnContinueReadingListener(OnContinueReadingListener onContinueReadingListener) {
        assessmentViewFactory.setOnContinueReadingListener(onContinueReadingListener);
    }

    /**
     * Web views created after this call receive both values; web views created while the listener
     * is still null get no listener at all.
     */
    public void setAdvanceWebviewListener(Activity _activity, CustomAdvancedWebview.Listener _webViewListener) {
        activity = _activity;
        webViewListener = _webViewListener;
    }

    public void setFlow(BookViewerFlow bookViewerFlow) {
        this.bookViewerFlow = bookViewerFlow;
    }

    public BookSection getCurrentBookSection() {
        return currentBookSection;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The collapsed list is recomputed on each call, so position indexes collapsed sections:
        // position 2 is the third collapsed section however many raw entries precede it.
        BookSection bookSection = BookSection.getCollapsedSections(bookSections).get(position);
        String navPointId = bookSection.getNavPointId();
        View view;
        if (bookSection.isAssessment()) {
            view = instantiateAssessmentView(navPointId);
        } else {
            view = instantiateConstellationWebView(container, position, navPointId);
        }
        ((ViewPager) container).addView(view, 0);
        // The page view itself is the key object that the pager later hands back to
        // isViewFromObject and destroyItem.
        return view;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // Web views are destroyed after removal to release their resources; any other page view is
        // only removed.
        if (object instanceof ConstellationWebView) {
            ((ViewPager) container).removeView((ConstellationWebView) object);
            ((ConstellationWebView) object).destroy();
        } else {
            ((ViewPager) container).removeView((View) object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Both branches reduce to an identity check, because instantiateItem returns the page view
        // itself as the key.
        if (o instanceof ConstellationWebView) {
            if (view != (ConstellationWebView) o) {
                return false;
            }
        } else {
            if (view != (View) o) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The primary item changes as the user swipes, so currentBookSection follows the page on
        // screen.
        currentBookSection = BookSection.getCollapsedSections(bookSections).get(position);
    }

    @Override
    public int getCount() {
        return BookSection.getCollapsedSections(bookSections).size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is recreated when the data set changes
        return POSITION_NONE;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // The state passed in is the AssessmentDataCache returned by saveState, so the cast relies
        // on the state having come from this adapter.
        assessmentFactory.setDataCache((AssessmentDataCache) state);
    }

    @Override
    public Parcelable saveState() {
        return assessmentFactory.getDataCache();
    }

    private View instantiateConstellationWebView(View container, int position, String navPointId) {

        final ConstellationWebView constellationWebView = factory.create();
        // The flow, nav point id and JavaScript interface are attached before any content is
        // loaded below.
        constellationWebView.setFlow(bookViewerFlow, navPointId);
        constellationWebView.setJavascriptInterface(new JavascriptInterface(application));

        if (webViewListener != null)
            constellationWebView.setListener(activity, webViewListener);

        enableJavascript(constellationWebView);

        constellationWebView.setTag(position);

        final WebSettings webSettings = constellationWebView.getSettings();
        // File access is required because both the section HTML and its base URL point to local
        // files.
        webSettings.setAllowFileAccess(true);

        String currentSectionUrl;
        try {

            // API 11 and later load the section zip URL; older devices load the local section URL.
            // Both come from BookContent for the same book, sections and position.
            if (Build.VERSION.SDK_INT >= 11) {
                currentSectionUrl = bookContent.getSectionZipUrl(book, bookSections, position).toString();
            } else {
                currentSectionUrl = bookContent.getLocalSectionUrl(book, bookSections, position).toString();
            }

            Log.v(TAG, "Book page url: " + currentSectionUrl);

            StringBuilder sb = null;

            try {
                URI uri = new URI(currentSectionUrl);
                // uri.toURL().getFile() keeps only the path part of the URL, so the section is
                // read straight from the local file system.
                File file = new File(uri.toURL().getFile());

                FileInputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so each line is rejoined with '\n' to keep
                    // the HTML line structure.
                    sb.append(line).append('\n');
                }
                reader.close();
            } catch (IOException err) {
                err.printStackTrace();
            }

            String mathJaxAndContent = mathJaxScript + sb.toString();

            // Using the section URL as the base makes relative links and images in the HTML
            // resolve next to the section file.
            constellationWebView.loadDataWithBaseURL(currentSectionUrl, mathJaxAndContent, "text/html; charset=utf-8", null, null);
        } catch (BookContentReadingException e) {
            e.printStackTrace();

            constellationWebView.loadData(container.getResources().getString(R.string.unableToLoadBookSection), "text/plain", "UTF-8");
        } catch (Exception exception) {

            exception.printStackTrace();

            Log.v(TAG, "Non-BookContentReadingException Exception occurred: " + exception.toString());
            constellationWebView.loadData(container.getResources().getString(R.string.unableToLoadBookSection), "text/plain", "UTF-8");
        }
        return constellationWebView;
    }

    private View instantiateAssessmentView(String navPointId) {
        return assessmentViewFactory.create(this, book, navPointId);
    }

    /**
     * Fits images to the screen: the page uses a wide viewport and overview mode, scrollbars
     * overlay the content, and the layout algorithm is text autosizing on KitKat and later or
     * normal before. A fixed snippet wrapped by getHtmlData is then loaded against the asset
     * folder.
     */
    private void fixWebviewImageIssues(final ConstellationWebView contentWebView) {
        if (contentWebView == null)
            return;

        contentWebView.getSettings().setUseWideViewPort(true);
        contentWebView.getSettings().setLoadWithOverviewMode(true);
        contentWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Sets the initial zoom to 20 percent.
        contentWebView.setInitialScale(20);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        contentWebView.loadDataWithBaseURL("file:///android_asset/", getHtmlData("<div> your HTML content </div>"), "text/html", "utf-8", null);
    }

    // ------------------------- HTML LOADING ---------------------------
    private String getHtmlData(String bodyHTML) {
        String head = "<html><head><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body>";
        String tail = "</body></html>";
        return head + bodyHTML + tail;
    }

    // --------- Webview ---------------
    private void enableJavascript(final ConstellationWebView contentWebView) {
        if (contentWebView == null)
            return;

        // JavaScript is needed for the MathJax scripts and the JavaScript interface, and DOM
        // storage is enabled alongside it.
        contentWebView.getSettings().setDomStorageEnabled(true);
        contentWebView.getSettings().setJavaScriptEnabled(true);
    }

    public void onActivityResult(int requestCode, int result, Intent data) {
    }
}
