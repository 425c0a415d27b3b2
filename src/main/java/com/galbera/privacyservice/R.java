package com.galbera.privacyservice;

public final class R { private R() {} }
