/*
 * Holds integer IDs for function modules and their sub-functions, grouped as the Chinese comments
 * mark: common phrases, files, built-in Q&A, root organization, organization management, then
 * schedules and others. Each ID is a compile-time constant, so classes comparing against it get
 * the value inlined and must be recompiled if it changes. No two constants share a value, but the
 * numbering has gaps and jumps between groups, so a parent's ID does not bound its children's IDs.
 */
package com.im.common;

/**
 * FuncConstant<br>
 * Description: 功能常量值类<br>
 */
public class FuncConstant {
    //功能常量基本模块的ID值
    //常用语基本模块的ID值
    public final static int commonwordsM = 1;
    /**
     * Values 4 and 5 are not assigned, so the _S_Dps_ entries start at 6.
     */
    public final static int commonwordsM_C = 2;
    public final static int commonwordsM_S = 3;
    public final static int commonwordsM_S_Dps_A = 6;
    public final static int commonwordsM_S_Dps_E = 7;
    public final static int commonwordsM_S_Dps_D = 8;
    //常用语基本模块的ID值

    //文件基本模块的ID值
    public final static int commonfileM = 9;

    public final static int commonfile_Type = 10;
    /**
     * The file-type role IDs 39 to 41 sit far from their parent value 10.
     */
    public final static int commonfile_Type_RoleAdd = 39;
    public final static int commonfile_Type_RoleEdit = 40;
    public final static int commonfile_Type_RoleDelete =41;

    public final static int commonfileDir = 11;
    /**
     * Directory role IDs 24 to 26 fall between the root organization IDs 23 and 29.
     */
    public final static int commonDirRoleAdd = 24;
    public final static int commonDirRoleEdit = 25;
    public final static int commonDirRoleDelete = 26;

    public final static int commonfile_Draft = 12;
    /**
     * Draft role IDs 27 and 28 fill the rest of the gap before Systemcode_M_D.
     */
    public final static int commonfile_Draft_roleupload = 27;
    public final static int commonfile_Draft_roledelete = 28;
    //文件基本模块的ID值

    //文件二级模块的ID值
    public final static int commonfileM_S_Dps = 13;
    public final static int commonfileM_S_Dps_A = 14;
    public final static int commonfileM_S_Dps_E = 15;
    /**
     * Download is 50, outside the run 13 to 16 of its siblings.
     */
    public final static int commonfileM_S_Download = 50;
    public final static int commonfileM_S_Dps_D = 16;
    //文件二级模块的ID值

    //自带问答基本模块的ID值
    public final static int Selfanswerquestions_S = 17;
    public final static int Selfanswerquestions_S_A = 18;
    public final static int Selfanswerquestions_S_C = 19;
    public final static int Selfanswerquestions_S_S = 20;
    //自带问答基本模块的ID值

    //根目录组织机构功能模块ID值
    public final static int Systemcode_M = 21;
    public final static int Systemcode_M_F = 22;
    public final static int Systemcode_M_E = 23;
    /**
     * Jumps to 29 because 24 to 28 are taken by the directory and draft role IDs above.
     */
    public final static int Systemcode_M_D = 29;
    public final static int Systemcode_M_Db = 30;
    public final static int Systemcode_M_A = 31;
    //根目录组织机构功能模块ID值

    //组织机构管理功能模块ID值
    public final static int OrganizationM = 32;
    public final static int OrganizationM_DpsM = 33;
    public final static int OrganizationM_MembersM = 34;
    public final static int OrganizationM_MembersM_Subordinate = 35;
    public final static int OrganizationM_MembersM_Offline = 36;
    public final static int OrganizationM_MembersM_A = 37;
    public final static int OrganizationM_ServicesSub_Group = 38;
    //组织机构管理功能模块ID值

    public final static int PermissionsRole = 42;
    public final static int Value_addedservices = 43;
    public final static int Value_addedservices_applyforRecharge = 44;
    public final static int Value_addedservices_ListenS = 45;
    public final static int MonitoringDialogueonservices = 46;

    public final static int MonitoringDialogueonservices_All = 47;
    public final static int MonitoringDialogueonservices_InGroup = 48;
    public final static int MonitoringDialogueonservices_Subordinate = 49;
    /**
     * Starts at 51 because 50 is already used by commonfileM_S_Download.
     */
    public final static int LeavingtheteamWithTransitionservices = 51;
    public final static int LeavingtheteamWithTransitionservices_A = 52;
    public final static int LeavingtheteamWithTransitionservices_InGroup = 53;
    public final static int LeavingtheteamWithTransitionservices_Subordinate = 54;
    public final static int ShieldVisitors = 56;



    //会话管理功能模块的ID值
    public final static int ChatsM = 57;
    public final static int ChatsM_S = 58;
    public final static int ChatsM_S_P = 59;
    public final static int ChatsM_S_Subordinate = 60;
    public final static int ChatsM_S_InGroup = 61;
    /**
     * Jumps to 65; 62 to 64 are not assigned here.
     */
    public final static int ChatsM_S_ALLchats = 65;
    public final static int ChatsM_D = 66;
    //会话管理功能模块的ID值

    //消息管理功能模块的ID值
    public final static int MessageM = 67;
    public final static int MessageM_S = 68;
    public final static int MessageM_S_P = 69;
    public final static int MessageM_S_Subordinate = 70;
    public final static int MessageM_S_InGroup = 71;
    public final static int MessageM_S_InGroup_ALL = 72;
    public final static int MessageM_D = 73;
    public final static int MessageM_D_P = 74;
    //消息管理功能模块的ID值

    //客户信息功能模块的ID值
    public final static int CustomerM = 76;
    public final static int CustomerM_Information = 77;
    public final static int CustomerM_Order = 78;
    public final static int CustomerM_Order_P = 79;
    public final static int CustomerM_Order_Subordinate = 80;
    public final static int CustomerM_Order_InGroup = 81;
    public final static int CustomerM_Order_ALL = 83;
    //客户信息功能模块的ID值

    //公司信息操作功能模块的ID值
    public final static int CompanyInformationOperation = 94;
    //公司信息操作功能模块的ID值
	
	//日程安排功能模块的ID值
    public final static int ScheduleM = 95;
    /**
     * Schedule IDs run without gaps from 95 to 104, the largest value defined here.
     */
    public final static int ScheduleM_S = 96;
    public final static int ScheduleM_Iarranged = 97;
    public final static int ScheduleM_Add = 98;
    public final static int ScheduleM_Edit = 99;
    public final static int ScheduleM_Delete = 100;
    public final static int ScheduleM_Pending = 101;
    public final static int ScheduleM_Pend_Delete = 102;
    public final static int ScheduleM_History = 103;
    public final static int ScheduleM_Hsy_Delete = 104;
    //日程安排功能模块的ID值

}
