/*
 * Command codes held as public static short fields, grouped by the comments into query, playback,
 * configuration and file commands; the fields are not final, so any code can reassign them.
 */
package net.renmeto;

//V3参数表，定义各命令命令字
public class CommandType {
   //4路 查询命令类型
   public static short command_QueryBlockInfo1 = 0xC9;
   
   /**
    * 0xC9 to 0xCB are 201 to 203.
    */
   public static short command_QueryBlockInfo2 = 0xCA;
   
   public static short command_QueryBlockInfo3 = 0xCB;
   
   //4路 播放命令类型
   public static short command_TransCom1 = 301;
   
   public static short command_TransCom2 = 302;
   
   public static short command_TransCom4 = 303;
   
   public static short command_TransCom3 = 304;
   
   public static short command_TransCom5 = 305;
   
   //4路配置     获取
   
   public static short command_GetMdfCOM1 = 321;
   
   /**
    * 0x142 is 322, so the three GetMdfCOM codes run 321, 322, 323.
    */
   public static short command_GetMdfCOM2 = 0x142;
   
   public static short command_GetMdfCOM3 = 0x143;
   
   public static short command_GetDBCOM1 = 333;
   
   public static short command_GetDBCOM2 = 334;
   
   
   public static short command_GetDBCOM3 = 335;
   
   public static short command_TestSpeedCOM1 = 338;
   
   public static short command_TestSpeedCOM2 = 339;
   
   public static short command_Get_File = 265;
   
   
   public static short command_Send_File2 = 268;

}
