package edu.solnorex.constellation.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.google.inject.Inject;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.proxies.AssetProxy;
import edu.solnorex.constellation.utils.ManifestReader;

import roboguice.inject.InjectResource;

public class PopoverDialog
{
  private AssetProxy assetProxy;  

  @InjectResource(R.string.privacyPolicy) String privacyPolicyTitle;
  @InjectResource(R.string.termsOfUse) String termsOfUseTitle;
 
  private AlertDialog dialog;
  private AlertDialog.Builder dialogBuilder;
  private WebView webView;
  
  public static final int TERMS_OF_USE = 0;
  public static final int PRIVACY_POLICY = 1;
  
  @Inject
  public PopoverDialog(AssetProxy assetProxy)
  {
    this.assetProxy = assetProxy;
  }
  
  /**
   * Builds the view once per builder, with that call's context.
   */
  private void init(final Context context)
  {
    dialogBuilder = new AlertDialog.Builder(context);
  
    LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = factory.inflate(R.layout.eula_dialog, null);
    
    dialogBuilder.setView(v);

    webView = (WebView) v.findViewById(R.id.eulaWebView);
   
   Button eulaOkay = (Button) v.findViewById(R.id.eulaOkay);
    
   eulaOkay.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view) 
      {
        dismiss();
      }    
    });
  }
  
  /**
   * metaDataKey is a manifest meta-data key that names the asset whose HTML becomes the body.
   */
  private void setBodyManifestResource(Context context, String metaDataKey)
  {    
    if(webView != null)
    {
      String assetName = ManifestReader.getMetaDataValue(context, metaDataKey);
    
      String html = assetProxy.getAssetContent(assetName);
      
      webView.loadData(html, "text/html", null);
    }
  }
  
  /**
   * Any dialogType other than PRIVACY_POLICY shows the terms of use.
   */
  public void show(Context context, int dialogType)
  {      
    // A dialog that is showing is closed first. One closed by back or an outside touch still
    // holds the view, so the view is built anew for the new dialog.
    dismiss();
    if(dialogBuilder == null || dialog != null)
    {
      init(context);
    }

    if(dialogType == PRIVACY_POLICY)
    {
      dialogBuilder.setTitle(privacyPolicyTitle);
      
      setBodyManifestResource(context, "privacyPolicyResource");
    }
    else
    {
      dialogBuilder.setTitle(termsOfUseTitle); 

      setBodyManifestResource(context, "eulaResource");
    }

    dialog = dialogBuilder.create();
    
    dialog.show();
  }
  
  public void dismiss()
  {
    // Only a showing dialog is cleared.
    if (dialog != null && dialog.isShowing()) 
    {
      dialog.dismiss();  
      dialog = null;  
      dialogBuilder = null;
    }    
  }
  
  public boolean isShowing()
  {
    return dialog != null && dialog.isShowing();
  }
}
