package com.welbelor.mocaa;

/**
 * mocaa에서 사용되는 파라미터 처리 유틸리티
 */
class WZParamUtils {
	private static final String EMPTY = "";

	/**
	 * 스트링형 파라미터에 null 안전 데이타를 제공한다.
	 * 
	 * 주어진 파라미터가 null이면, 빈 스트링을 반환한다.
	 */
	static String toSafeString(String param) {
		// For example, null gives "" and "abc" gives "abc".
		return (null == param)? EMPTY : param;
	}
}
