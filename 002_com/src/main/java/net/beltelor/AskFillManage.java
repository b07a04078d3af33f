package net.beltelor;

/** 补包管理：Route 持有一个；丢失的数据消息由发送端的 ReSendManage 重发，这里没有别的成员 */
public class AskFillManage
{
}
