/*
 * Shows a QR code that encodes the text from the intent's EXTRA_TEXT extra, and closes with a
 * toast when that text cannot be parsed as a Uri.
 */
package com.lorvadex.spaces.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorvadex.spaces.R;

import net.glxn.qrgen.android.QRCode;

public class QRCodeActivity extends AppCompatActivity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_qrcode);

      Intent intent = getIntent();
      String uriString = intent.getStringExtra("android.intent.extra.TEXT");
      Uri uri;

      try {
         // Uri.parse throws a NullPointerException for a null string, so a missing extra also ends
         // in the toast.
         uri = Uri.parse(uriString);
      } catch (Exception ex) {
         Toast.makeText(this, R.string.invalid_qr_code_uri, Toast.LENGTH_LONG).show();
         finish();
         return;
      }

      showQrCode(uri);
   }

   private void showQrCode(Uri uri) {
      // The Uri is turned back into its string and encoded at the library's default bitmap size.
      Bitmap qrCode = QRCode.from(uri.toString()).bitmap();
      ((ImageView) findViewById(R.id.qrcode)).setImageBitmap(qrCode);
   }
}
