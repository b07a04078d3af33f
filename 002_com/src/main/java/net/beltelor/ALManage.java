package net.beltelor;

/** 确认管理：Route 持有一个；确认列表由各连接的 Receiver 在收包间隙直接发出，这里没有别的成员 */
public class ALManage
{
}
