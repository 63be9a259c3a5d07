/*
 * Writes a string DES-encrypted (ECB mode, PKCS5 padding, UTF-8 text) to a file in the app's
 * private storage and reads it back. getCipher builds a fresh Cipher for every call from the key
 * string's UTF-8 bytes. Reading back needs the same key and file name that were used for writing.
 */
package net.zalnoro.contacts.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密缓存文件，文件保存在应用私有目录
 */
public class DESUtil {

	private Context mContext;

	public DESUtil(Context context) {
		mContext = context;
	}

	/**
	 * 加密content并写入文件fileName，key至少8个字节
	 */
	public void encryptFile(String content, String fileName, String key) throws Exception {
		byte[] data = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes("UTF-8"));
		// MODE_PRIVATE overwrites any earlier file of that name rather than appending to it.
		FileOutputStream out = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * 读取文件fileName并解密；密钥不对时抛出异常
	 */
	public String decryptFile(String fileName, String key) throws Exception {
		FileInputStream in = mContext.openFileInput(fileName);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		byte[] data = getCipher(Cipher.DECRYPT_MODE, key).doFinal(bos.toByteArray());
		return new String(data, "UTF-8");
	}

	private Cipher getCipher(int mode, String key) throws Exception {
		// Only the first 8 UTF-8 bytes of the key are used, so keys that differ only after them
		// give the same cipher.
		DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
		SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, secretKey);
		return cipher;
	}
}
