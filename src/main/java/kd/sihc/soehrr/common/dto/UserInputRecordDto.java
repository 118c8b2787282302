package kd.sihc.soehrr.common.dto;

/**
 * 用户手工录入记录（soehrr_fillbyuserinput）的缓存对象
 */
public class UserInputRecordDto {
}
