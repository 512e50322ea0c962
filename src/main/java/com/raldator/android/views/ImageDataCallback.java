/*
 * Receives the result of the scene's image fetch. Under scene.lock it stores the response with
 * setImageResult. If the result is not null, it also clears imageRequest and imageCanceled,
 * records the result, and calls notifyAll to wake HelperViewWebSceneClient threads waiting for the
 * image. Slideshow scenes then reload their content outside the lock.
 */
package com.raldator.android.views;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

/**
 * Слушатель загрузки данных об изображении
 */
class ImageDataCallback implements Sender {

    final HelperViewWebScene scene;

    ImageDataCallback(HelperViewWebScene scene) {
        this.scene = scene;
    }

    /**
     * @param result - Сообщение об успехе/неудаче операции
     * @param response - response
     */
    @Override
    public void send(TLRequestCompletion result, Response response) {
        synchronized (scene.lock) {
            scene.setImageResult(response);

            // A null result returns from the whole method after storing the response. The waiters
            // are not woken, imageRequest stays set, and loadContent is not called.
            if (result == null) return;

            if (result != TLRequestCompletion.SUCCESS)
                TLALogger.debug("HelperViewWebScene::scheduleGettingImage::onData: [" + scene.instanceId + "] completed " +
                        result + " has.im=" + (scene.image != null));
            scene.imageRequest = null;
            scene.imageCanceled = false; // got data
            scene.imageResult = result;
            // Wakes every thread waiting in loadSceneResource, which then reads scene.image.
            scene.lock.notifyAll();
        }

        // Runs after the lock is released, so loadContent cannot block threads waiting on
        // scene.lock.
        if (scene.slideshow) {
            scene.loadContent();
        }
    }
}
