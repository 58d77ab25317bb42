/*
 * Maps item and device type keys to list images, and for server and renderer records first looks
 * for a device-specific icon in the bundled "deviceinfo.xml" asset. The constructor registers each
 * key once and hands the generic placeholder to setFallback. Both device methods follow the same
 * path: build a DeviceInfoParser for the record and a section name, stream the asset through it
 * with SAX, and wrap any bitmap it produced. If that yields nothing, they return the generic image
 * registered for "Server" or "Renderer".
 */
package com.pv.twonkyremote;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import com.pv.metadata.data.MetadataRecord;
import com.pv.nmcwrapper.parser.DeviceInfoParser;
import com.pv.nmcwrapper.resolver.NMCIconResolver;
import com.pv.utils.Log;

import java.io.InputStream;
import java.util.concurrent.CancellationException;

import org.xml.sax.SAXException;

public class IconResolver extends NMCIconResolver {

   /**
    * Context passed to the constructor; both resolve methods read its AssetManager on every call.
    */
   private Context mContext = null;


   /**
    * Some keys are registered with a resource id and others with a bitmap that BitmapFactory
    * decodes right here, once, when the resolver is built.
    */
   IconResolver(Context context) {
      super();

      mContext = context;

      addImage("object.container.person.musicArtist", context.getResources(), R.drawable.btn_icon_list_artists);
      addImage("object.container.genre.musicGenre", context.getResources(), R.drawable.btn_icon_list_genres);
      addImage("object.container.album.photoAlbum", context.getResources(), R.drawable.btn_icon_list_photo_album);
      addImage("object.container.album.musicAlbum", context.getResources(), R.drawable.btn_icon_list_music_album);
      addImage("PlaylistDirectory", context.getResources(), R.drawable.btn_icon_list_playlist);
      addImage("Video", BitmapFactory.decodeResource(context.getResources(), R.drawable.movie_art_list_placeholder));
      addImage("Audio", BitmapFactory.decodeResource(context.getResources(), R.drawable.album_art_list_placeholder));
      addImage("Image", BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_art_list_placeholder));
      addImage("Server", BitmapFactory.decodeResource(context.getResources(), R.drawable.device_art_generic_server));
      addImage("Renderer", BitmapFactory.decodeResource(context.getResources(), R.drawable.device_art_generic_laptop));
      addImage("Directory", context.getResources(), R.drawable.btn_icon_list_folder);
      // "Loading" shares the same placeholder bitmap that is also given to setFallback below.
      addImage("Loading", BitmapFactory.decodeResource(context.getResources(), R.drawable.generic_art_list_placeholder));

      setFallback(BitmapFactory.decodeResource(context.getResources(), R.drawable.generic_art_list_placeholder));

    }

    /**
     * The width and height arguments are not used. A record without a "friendlyName" property
     * skips the asset lookup entirely and gets the generic server image. Any failure, including an
     * IOException from opening the asset, is logged and also ends in that default.
     */
    @Override
    public Drawable resolveServerIcon(MetadataRecord record, int width, int height) {

       // if device specified an icon, use it
       Drawable ret = null;
       AssetManager assetManager = mContext.getAssets();
       DeviceInfoParser deviceParser = null;

       String friendlyName = record.getProperty("friendlyName");

       if (friendlyName != null){
          try {
             // The section name "Servers" limits the match to server entries in the asset.
             deviceParser = new DeviceInfoParser(record, "Servers", assetManager);
             InputStream input = assetManager.open("deviceinfo.xml");

             try {
                Xml.parse(input, Xml.Encoding.US_ASCII, deviceParser);
             }
             catch (SAXException se) {
                // we are canceling the parse if we find a match, so ignore the exception
                if (!(se.getException() instanceof CancellationException)) {
                   // Only a SAX error that does not wrap a CancellationException is a real
                   // failure; it goes on to the outer catch and is logged there.
                   throw se;
                }
             }
             finally {
                // Closing in finally releases the asset stream whether the parse finished, was
                // stopped early on a match, or failed.
                input.close();
             }

             // getIcon gives null when no entry matched the record, which leads to the default
             // below.
             Bitmap bm = deviceParser.getIcon();
             if (bm != null) {
                ret = new BitmapDrawable(bm);
             }

          } catch (SAXException e) {
             Log.e("NMCIconResolver", "XML Parse Error: " + e.toString());
          } catch (Throwable a){
             Log.e("NMCIconResolver", "XML Exception: " + a.toString());
          }
       }
       // if not provided by device, or error loading, supply the default
       if(ret == null) {
          // Returns the device_art_generic_server bitmap that the constructor registered under
          // "Server".
          ret = super.resolveImage("Server");
       }
       return ret;
    }

    /**
     * Same lookup as resolveServerIcon, but it matches against the "Renderers" section and falls
     * back to the image registered under "Renderer".
     */
    @Override
    public Drawable resolveRendererIcon(MetadataRecord record, int width, int height) {
       Drawable ret = null;
       AssetManager assetManager = mContext.getAssets();
       DeviceInfoParser deviceParser = null;

       String friendlyName = record.getProperty("friendlyName");

       if (friendlyName != null){
          try {
             deviceParser = new DeviceInfoParser(record, "Renderers", assetManager);
             InputStream input = assetManager.open("deviceinfo.xml");

             try {
                Xml.parse(input, Xml.Encoding.US_ASCII, deviceParser);
             }
             catch (SAXException se) {
                // we are canceling the parse if we find a match, so ignore the exception
                if (!(se.getException() instanceof CancellationException)) {
                   throw se;
                }
             }
             finally {
                input.close();
             }

             Bitmap bm = deviceParser.getIcon();
             if (bm != null) {
                ret = new BitmapDrawable(bm);
             }

          } catch (SAXException e) {
             Log.e("NMCIconResolver", "XML Parse Error: " + e.toString());
          } catch (Throwable a){
             Log.e("NMCIconResolver", "XML Exception: " + a.toString());
          }
       }
       // if not provided by device, or error loading, supply the default
       if(ret == null) {
          ret = super.resolveImage("Renderer");
       }
       return ret;
    }

    /**
     * Gives code outside this class the context that was passed to the constructor.
     */
    protected Context getAppContext() {
      return mContext;
    }

}
