/*
 * Labels which account step a StateListener success callback reports.
 */
package com.evvodor.gpassport;

public enum  Actions {
    SIGN,           //标志passport已通过检测，可以直接开启游戏
    SWITCH,         //标志玩家正在切换账号
    SWITCH_PENDING  //标志玩家即将切换账号
}
