/*
 * Checked exception for a rejected login; its four constructors just forward message and cause,
 * and BsdnAuthImpl also raises it whenever an LDAP bind fails.
 */
package org.jalnonor.authentication;

public class CredentialsInvalidException extends java.lang.Exception {
   
   public CredentialsInvalidException(){
       super();
   }
   
   public CredentialsInvalidException(String message, Throwable cause){
       super(message, cause);
   }
   
   public CredentialsInvalidException(String message){
       super(message);
   }
   
   public CredentialsInvalidException(Throwable cause){
       super(cause);
   }

private static final long serialVersionUID = -2304887379178617099L;

}
