/*
 * Extends JPush's JCommonService without adding anything; all of its behaviour is inherited.
 */
package com.solsazo.icity.abaga.service;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
