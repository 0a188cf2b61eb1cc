// Stand-in for the SuperAwesome SDK (ad service, not rebuilt): called members only.
package tv.superawesome.sdk.publisher;

public interface SAInterface {
    void onEvent(int placementId, SAEvent event);
}
