package cn.zendarel.shanpao.pedometersdk.service;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.zendarel.shanpao.pedometersdk.service.TextCodec;

public class AesCipher {    
	private static String ALGORITHM = "AES";    
	private static String BLOCK_MODE = "CBC";    
	private static String PADDING = "PKCS5Padding";
	
	public static String encrypt(String ori){
		String result=null;
		try{
			byte[] keyBytes = "AES_KEY_16_BYTES".getBytes("ASCII");
			SecretKeySpec key = new SecretKeySpec(keyBytes, ALGORITHM);
			String transform = ALGORITHM + "/" + BLOCK_MODE + "/" + PADDING;
			Cipher cipher = Cipher.getInstance(transform);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec("wdsjccdlygn17114".getBytes()));
			byte[] encrypted = cipher.doFinal(ori.getBytes());
			
			result=TextCodec.encode(encrypted);
		}catch(Exception e){
			
		}
		return result;
	}
	
	public static String decrypt(String ori){
		String result=null;
		try{
			byte[] keyBytes = "AES_KEY_16_BYTES".getBytes("ASCII");
			SecretKeySpec key = new SecretKeySpec(keyBytes, ALGORITHM);
			String transform = ALGORITHM + "/" + BLOCK_MODE + "/" + PADDING;
			Cipher cipher = Cipher.getInstance(transform);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec("wdsjccdlygn17114".getBytes()));
			byte[] decrypted = cipher.doFinal(TextCodec.decode(ori));
			
			result=new String(decrypted);
		}catch(Exception e){
			
		}
		return result;
	}
}
