package com.galbera.storelocation;

public final class R { private R() {} }
