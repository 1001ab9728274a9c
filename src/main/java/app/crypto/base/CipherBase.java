package app.crypto.base;

/**
 * 加解密基类
 */
public class CipherBase {
}
