/*
 * Turns an RData object into a text unlock-key request. The object is serialized with
 * PersistenceService, gzipped, encrypted in length-prefixed blocks under an embedded public key,
 * and Base64-encoded between fixed prefix and suffix strings. The text is then wrapped into
 * 40-character lines. Any failure is logged and yields null instead of an exception, and a crypto
 * provider is registered before the key factory or cipher is first requested.
 */
package com.miremex.internal.application;

import de.schlichtherle.util.ObfuscatedString;
import de.schlichtherle.xml.PersistenceService;
import com.xj.miremex.application.RData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnlockKeyRequestCreator {

	private static final Logger log = LoggerFactory.getLogger(UnlockKeyRequestCreator.class);
	private static final int LINE_LENGTH = 40;
	/**
	 * This flag is set only after the provider has been registered, and
	 * ensureCryptoEngineInitialized reads it to skip registering again.
	 */
	private static boolean initialized = false;
	
	public static String createRequest(RData data) {
		
		try {
	
			byte[] request = PersistenceService.store2ByteArray(data);
			byte[] zippedRequest = gzip(request);
			byte[] encryptedRequest = encrypt(zippedRequest);
			String text = new ObfuscatedString(new long[] { 6923473998801160655L, -3523963404994123005L }).toString()
									+ getBase64(encryptedRequest)
									+ new ObfuscatedString(new long[] { -3810729024272580661L, 7616358832986937300L }).toString();
			return split(text);
		} catch (Throwable e) {
			log.error("Key request creation is failed", e);
		}
		return null;
	}
	private static String split(String text) {
		// The initial capacity allows about two extra characters per 40-character line. For
		// example, 100 characters give 42*100/40 = 105.
		StringBuilder sb = new StringBuilder(42 * text.length() / LINE_LENGTH);
		int pos = 0;
		int nextPos = Math.min(text.length(), LINE_LENGTH);
		
		// For a 90-character text, the loop takes the slices 0-40, 40-80 and 80-90. A newline is
		// added only while text remains, so there is no trailing newline, and empty text returns
		// "".
		while(pos < text.length()) {
			sb.append(text.substring(pos, nextPos));
			pos = nextPos;
			nextPos = Math.min(text.length(), pos + LINE_LENGTH);
			if (pos < text.length()) sb.append("\n");
		}
		
		return sb.toString(); 
	}

	public static String getBase64(byte[] encryptedRequest)
			throws UnsupportedEncodingException {
		// The charset name comes from an encoded constant. An unknown name would throw
		// UnsupportedEncodingException.
		return new String(Base64.encodeBase64(encryptedRequest), new ObfuscatedString(new long[] { 2289433862107956473L, 4736473096573410099L }).toString());
	}
	public static byte[] encrypt(byte[] zippedRequest) throws Exception {
		// This capacity is only an estimate, and the stream grows as needed. For example, 234
		// input bytes give 234/117*128+100 = 356.
		ByteArrayOutputStream encryptedBytes = new ByteArrayOutputStream((int)(zippedRequest.length / 117D * 128 + 100));
		encrypt(new ByteArrayInputStream(zippedRequest), encryptedBytes, getPublicKey());
		encryptedBytes.close();
		return encryptedBytes.toByteArray();
	}
	public static byte[] gzip(byte[] request) throws IOException {
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		GZIPOutputStream zipOutputStream = new GZIPOutputStream(zipBytes);
		zipOutputStream.write(request);
		// finish writes the gzip trailer without closing the stream. Without it the output would
		// be truncated and could not be decompressed.
		zipOutputStream.finish();
		zipBytes.close();
		return zipBytes.toByteArray();
	}
	
	private static PublicKey getPublicKey() throws Exception, InvalidKeySpecException {
		ensureCryptoEngineInitialized();
		// The key is decoded from an embedded Base64 constant that holds an X.509-encoded public
		// key.
		return getPublicKeyFromString(new ObfuscatedString(new long[] { -1560890075762219748L, -5509581043004641436L, -2255824837888159479L, -5933934026581462565L, -7419307700033920376L, 5572619585005380989L, -5458851176343641483L, -6361654867675673842L, -3819690026426207660L, 502552496283495254L, -1465545812850941242L, 7869835792316296700L, 2531259248028763731L, -8305251253787815467L, -4862537875479470548L, 1749769954350337507L, -9196037454442340608L, -8136213679676705759L, -2162825557789009517L, 8811784347843194647L, 41542519113671943L, 238745778812482211L, -6250847991920947040L, 5208802321631058275L, -1813786493177964573L, 4343880015557463442L, 4863791903329060693L, -4348874845314781734L }).toString());
	}
	private static void encrypt(InputStream is, OutputStream os, PublicKey key) throws Exception {
		ensureCryptoEngineInitialized();
		// Both the algorithm and the provider name come from encoded constants. The provider must
		// already be registered, which the call above ensures.
		Cipher cipher = Cipher.getInstance(new ObfuscatedString(new long[] { 1320066956719109129L, -4216337074797139061L, 6415747684488811562L, -6499462895902023679L }).toString(), new ObfuscatedString(new long[] { 5652166214855405173L, -8043524596883375431L }).toString());
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// The input is read in chunks of at most 117 bytes, and each chunk is encrypted on its own
		// by doFinal. doFinal resets the cipher to its initialized state, so the next chunk can
		// use it again.
		byte[] message = new byte[117];
		for(int read; (read = is.read(message)) > 0; ) {
			byte[] encryptedMsg = cipher.doFinal(message, 0, read);
			// Each block is written as a one-byte length followed by the block. A block longer
			// than 255 bytes could not be framed that way, so it aborts the request.
			if (encryptedMsg.length > 0xFF) {
				throw new IllegalStateException(new ObfuscatedString(new long[] { -1983635354954353500L, -6099440045705333982L, -2300074079797909507L, -6855829780881229411L }).toString());
			}
			os.write(encryptedMsg.length);
			os.write(encryptedMsg);
		}
	}
	private static PublicKey getPublicKeyFromString(String encodedKeyBase64) throws Exception {
		ensureCryptoEngineInitialized();
		KeyFactory keyFactory = KeyFactory.getInstance(new ObfuscatedString(new long[] { 6509980123814657076L, 3719709187561964793L }).toString(), new ObfuscatedString(new long[] { 794972548023904015L, -229746700093565036L }).toString());
		EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(encodedKeyBase64.getBytes()));
		return keyFactory.generatePublic(publicKeySpec);
	}

	/**
	 * This uses double-checked locking: a fast unlocked check, then a second check under the class
	 * lock. That way this path adds the provider at most once.
	 */
	private static void ensureCryptoEngineInitialized() {
		if (initialized) {
			return;
		}
		synchronized (UnlockKeyRequestCreator.class) {
			if (initialized) {
				return;
			}
			Security.addProvider(new BouncyCastleProvider());
			initialized = true;
		}
	}
}
