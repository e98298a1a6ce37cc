package com.brivazo.tt.imservice.service;

/**
 * The IM service that the tabs hold a field of. No code of this app calls into it yet.
 */
public class IMService {
}
