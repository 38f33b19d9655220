package com.evmetix.library.model;

public enum State {
	NORMAL,// 卡数据已生成
	NOACTIVE;// 已下载，未生成
}
