/*
 * Checked exception whose `printStackTrace` prints only a fixed message to standard output instead
 * of a stack trace.
 */
package net.beltelor.serverrdp;

/**
 * @Classname ReceivePingException
 * @Description 与ping相关的异常
 */
public class ReceivePingException extends Exception {

    private static final long serialVersionUID = 6605246163901932446L;
    String message;
    ReceivePingException(){
    }

    @Override
    public void printStackTrace() {
        System.out.println("\ufffd\ufffd\ufffd\ufffdping\ufffd\ufffd\u02b1 ");
    }
}
