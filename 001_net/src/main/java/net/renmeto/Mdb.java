/*
 * Wraps an MD5 digest so it can serve as a hash key: equals compares the first 16 bytes of both
 * arrays, and hashCode returns the hash of the digest's hex string, computed once in the
 * constructor, so md must not change afterwards.
 */
package net.renmeto;

/**
 *  mtby：md5的byte形式
 *
 */
public class Mdb {
	   public byte [] md;
	   int hashCode;
	   public Mdb(byte [] mtby) {
		       this.md = mtby;
		       this.hashCode = Pmd52f.byteArrayToHexString(mtby).hashCode(); 
	   }
	   
	   public boolean equals(Object b) {
		   Mdb mb = (Mdb) b;
		   if(mb != null) {
			  boolean r = true;
		      for(int i=0;i<16;i++) {
		    	    if(mb.md[i]  != this.md[i]) {
		    	    	r = false;
		    	    	break;
		    	    }
		      }
		      return r;
		   }
		   else {
			   return false;
		   }
		   
	   }
	   
	   public int hashCode() { 
		   return hashCode;
       }
	   
	   public String toString() {
		    return (Pmd52f.byteArrayToHexString(this.md));   
	   }
}
