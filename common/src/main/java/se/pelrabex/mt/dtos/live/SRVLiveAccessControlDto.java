package se.pelrabex.mt.dtos.live;

/**
 * One access control entry of a live configuration, as listed by SRVLiveConfigurationDto.
 */
public class SRVLiveAccessControlDto {
}
