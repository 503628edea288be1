/*
 * Holds one failed request for a later retry. The constructor sets what to resend, while id and
 * userTag keep their defaults (0 and null) until filled in separately.
 */
package com.garlerel.zjjk.bean;

/**
 * 一个提交失败、留待稍后再提交的请求：requestId 为请求的功能号，requestParams 为请求参数（JSON文本，
 * 文件ID一栏留空），filePath 为随请求一起发送的文件，filePaths 为需先上传、以其文件ID填入参数的文件。
 */
public class RequestCache {

	/** 表中的行ID（保存后才有） */
	public long id;
	public int requestId;
	public String requestParams;
	public String filePath;
	public String[] filePaths;
	/** 保存该请求的用户（企业号_账号） */
	public String userTag;

	public RequestCache(int requestId, String requestParams, String filePath, String[] filePaths) {
		this.requestId = requestId;
		this.requestParams = requestParams;
		this.filePath = filePath;
		this.filePaths = filePaths;
	}
}
