/*
 * Keeps a private table of two key strings and hands callers only fresh copies of it.
 */
package app.account;

public class BindingKeys {
   private static final String [] keys ={

            "curName",
            "bindFingetUserId",
   };
   public static final String[] getKeys(){
       String[] ks=new String[keys.length];
       System.arraycopy(keys,0,ks,0,keys.length);
       return ks;
   }
}
