package com.welbelor.mocaa.result;

import com.welbelor.mocaa.MocaaError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 기본 결과(에러)값 정보 
 * 따로 에러내용이 설정되지 않은 에러를 발생할 경우 현 클래스를 이용한다
 */
public class MocaaResult {
	
	/**
	 * 처리결과 성공 (성공 상세정보 없음)
	 */
	public static final MocaaResult Success = new MocaaResult(1, null);
	
	/**
	 * 결과코드
	 */
	protected int mResultCode;

	/**
	 * @Description 결과코드 반환   
	 * @return int MocaaResultCode(int 형)
	 */
	public int getResultCode() { return mResultCode; }

	/**
	 * 처리결과 성공/실패 체크
	 * @return boolean : true = success / false = failed 
	 */
	public boolean isSuccess() { return (1 == mResultCode); }

	/**
	 * 세부정보
	 */
	protected Object mErrorObject = null;
	
	/**
	 * @Description 에러 정보 반환  
	 * @return String
	 */
	public String getErrorDescription() {
		// An empty string, never null, is returned when no detail was given, including for
		// Success.
		if (mErrorObject == null)
			return "";
		else if (mErrorObject instanceof Exception)
			return ((Exception)mErrorObject).getLocalizedMessage();
		else
			return mErrorObject.toString();
	}

	/**
	 * 생성자
	 * @param resultCode MocaaResultCode(int 형)
	 * @param errorObject 예외정보예) Exception(객체)
	 */
	protected MocaaResult(int resultCode, Object errorObject) {
		// Only a code of 1 counts as success; every other value, including 0, is a failure.
		mResultCode = resultCode;
		mErrorObject = errorObject;
	}

	/**
	 * @Description 예외발생시 그 내용을 처리하여 리턴 
	 * @param e Exception 객체 
	 * @return MocaaResult
	 */
	public static MocaaResult resultFromException(Exception e) {
		// Every exception maps to the single code 100103; the exception itself is kept as the
		// detail object.
		return new MocaaResult(MocaaError.SDK_INTERNAL_EXCEPTION, e);
	}

	/**
	 * @Description 오류 처리  
	 * @param errorCode MocaaResultCode(int 형)
	 * @param errorObject 예외정보예) Exception(객체)
	 * @return MocaaResult
	 */
	public static MocaaResult resultFromError(int errorCode, Object errorObject) {
		return new MocaaResult(errorCode, errorObject);
	}

	/**
	 * @Description 오류 처리   
	 * @param errorCode MocaaResultCode(int 형)
	 * @return MocaaResult
	 */
	public static MocaaResult resultFromErrorCode(int errorCode) {
		return resultFromError(errorCode, null);
	}
	
	/**
	 * @Description 오브젝트의 내용을 문자열로 리턴한다  
	 * @return String
	 */
	public String toResultDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("ResultCode:%d", this.mResultCode));
		sb.append("\n");
		// With no detail object the output is only the code line, e.g. "ResultCode:1\n".
		if (this.mErrorObject != null) {
			sb.append("<Error>\n");
			sb.append(this.mErrorObject.toString());
		}
		return sb.toString();
	}
	
	/**
	 * @Description 결과코드와 에러정보를 담은 JSON 객체를 생성한다 (실패 시 null)  
	 * @return JSONObject
	 */
	public JSONObject toJSON()
	{
		JSONObject jsonObject = null;
		try {
			 jsonObject = new JSONObject();
			 jsonObject.put("ResultCode", getResultCode());
			 jsonObject.put("ErrorDescription", getErrorDescription());
			
		} catch (JSONException e) {
			// Callers must handle null here, since a JSONException discards the partly built
			// object.
			jsonObject = null;
		}
		return jsonObject;
	}
}
