package o6;

/**
 * The SDK's own description, handed to each SdkService at init.
 */
public class SdkMetaData {
}
