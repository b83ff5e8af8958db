/*
 * Holds a map from one host name to two pin strings.
 */
package jp.co.cyvatro.sbitoshinapp.service;

import java.util.HashMap;
import java.util.Map;

public class CertificatePinnerDataSource {

	Map<String, String[]> certMap = new HashMap<String,String[]>(){{
		put("pinned.example", new String[]{"K6Socyco7tdzmz+HM7rr3cwgh9b0e7eCEkshzmazU+4=","KSxvwwGCbWZQmbkaSAUCOTxCGB5HSQ13XUnHT/HyMVo="});
	}};
}
