/*
 * Static wrappers over one shared Random; each new RandomNum() replaces that shared generator for
 * all callers.
 */
package net.renmeto;

import java.util.Random;

public class RandomNum {
	static Random ran = new Random();

	public RandomNum() {
		ran = new Random();
	}
	//产生随机整数
	public static int randomInt(){    
		     return ran.nextInt();
	}
	//随机整数范围
	public static int randomInt(int a){    
	     // a must be positive; the result lies in 0 to a-1.
	     return ran.nextInt(a);
    } 
	//产生Long
	public static Long randomLong(){    
		     return ran.nextLong();
	}
	//产生Float型随机数
	public static Float randomFloat(){    
		     return ran.nextFloat();
	}
}
