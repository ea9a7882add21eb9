package app.covertoast

/**
 * 订阅页持有的提示记录
 */
class ToastRecords
