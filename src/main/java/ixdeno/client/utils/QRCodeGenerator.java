/*
 * Turns hotspot settings into a 200 by 200 QR code bitmap whose text uses the
 * BRZ:S:...;T:...;P:...;PO:...; layout that QRCodeParser.parseQRCodeRawValue splits apart.
 */
package ixdeno.client.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class QRCodeGenerator {

	
	/**
	 * The fields in the text are ordered ssid, capabilities, password, port, which is not the
	 * parameter order; returns null if ZXing cannot encode the text.
	 */
	public Bitmap generateQRCodeForWiFi(String ssid, String password, String capabilities, String comm_port) {

		//BRZ:S:<ssid>;T:<type>;P:<password>;PO:<port>;
		String wifiConfiguration = String.format("BRZ:S:%s;T:%s;P:%s;PO:%s;", ssid, capabilities, password, comm_port);

		System.out.println("generateQRCodeForWiFi -> wifiString(): " + wifiConfiguration);

		MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

		try {

			BitMatrix bitMatrix = multiFormatWriter.encode(wifiConfiguration, BarcodeFormat.QR_CODE, 200, 200);
			BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
			Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
			
			return bitmap;

		}
		catch (WriterException e) {
			
			e.printStackTrace();
		
		}
		
		return null;
	}
	
	
	/**
	 * Builds a sample code with the current httpd communication port and discards the resulting
	 * bitmap.
	 */
	public static void main(String[] args2) {
		
		QRCodeGenerator generator = new QRCodeGenerator();
		
		try {
			
			final String ssid = "sr";
			final String passwd = "snr12345";
			
			generator.generateQRCodeForWiFi(ssid, passwd, "wpa", "" + FreePorts.SINGLETON.httpdCommunicationPort);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		
		}
		
	}
	
	
}
