/*
 * Verdict of one file: state, chosen operator, MD5 digest and message.
 */
package jp.velberia.kmsplus.anti;

public class ScanResult {
    public int state;
    public ScanOperator operator;
    public byte[] digest;
    public String message;
};
