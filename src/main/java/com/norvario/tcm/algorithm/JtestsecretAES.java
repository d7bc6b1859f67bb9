/*
 * Decrypts one file into another with AES in ECB mode without padding, using a fixed key built
 * from an embedded string. Any exception is logged and the method simply returns.
 */
package com.norvario.tcm.algorithm;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class JtestsecretAES {
	public static void decryptMAC3(String filename, String tofilename) {
		try {
			// (1)建立密钥材料 (字节数据)
			byte[] keyBytes = "YOUR_AES_KEY_16B".getBytes("UTF-8");
			// (2)根据密钥材料生成密钥 (key)
			String algorithm = "AES";
			SecretKey sks = new SecretKeySpec(keyBytes, algorithm);
			// (3)建立加密和解密的密码器
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			// (4)定义解密模式
			cipher.init(Cipher.DECRYPT_MODE, sks);
			FileInputStream in = new FileInputStream(new File(filename));
			FileOutputStream out = new FileOutputStream(new File(tofilename));

			byte[] c = new byte[1024];
			int n;
			// Each read of up to 1024 bytes is decrypted on its own by doFinal, so every chunk's
			// length must be a multiple of the 16-byte AES block or decryption throws.
			while ((n = in.read(c)) > 0) {
				byte[] o = cipher.doFinal(c, 0, n);
				out.write(o);
				out.flush();
			}
			// 关闭流
			out.close();
			in.close();
		} catch (Exception e) {
			Log.e(JtestsecretAES.class.getName(),e.getMessage());
		}
	}
}
