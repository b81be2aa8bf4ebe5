package com.prinovio.aidl;

parcelable MusicInfo;
