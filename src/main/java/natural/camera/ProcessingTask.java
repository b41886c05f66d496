/*
 * Runs one of three jobs, chosen by kind, with two untyped arguments that each job casts to what
 * it needs. Kind 0 draws a texture frame through the processor's shader into a new texture frame
 * buffer on the processor's GL thread and returns the result as a new frame. When it cannot, it
 * returns the input frame instead. Kind 1 queues a messaging intent on the ServiceStarter
 * singleton, aims a service intent at the app's resolved messaging service, starts it and returns
 * a status code. Other kinds pass a tuple to a PipesClient.
 */
package natural.camera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Matrix;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Callable;

import messaging.ServiceStarter;
import messaging.WakeLockHolder;

import org.apache.tika.pipes.FetchEmitTuple;
import org.apache.tika.pipes.PipesClient;
import org.webrtc.EglBase;
import org.webrtc.GlShader;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.GlUtil;
import org.webrtc.RendererCommon;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;

/**
 * The result is a VideoFrame, an Integer status or whatever the PipesClient returns, so callers
 * must know which kind they built.
 */
public final class ProcessingTask implements Callable {

    public final int kind;

    public final Object first;

    public final Object second;

    public ProcessingTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object call() throws IOException {
        switch (kind) {
            case 0:
                // This runs on the processor's handler thread, where onFrame posts it at the front
                // of the queue and waits for the result.
                NaturalCameraProcessor processor = (NaturalCameraProcessor) first;

                VideoFrame frame = (VideoFrame) second;

                // a released or failed processor passes frames through untouched
                if (!processor.released && !processor.failed) {
                    // The previous processed frame is dropped first, even on the raw-frame paths
                    // below, so the processor holds at most one frame of its own.
                    VideoFrame previous = processor.lastFrame;

                    if (previous != null) {
                        previous.release();
                    }

                    processor.lastFrame = null;

                    // cap the processed frames alive downstream; beyond that the
                    // raw frame is passed through
                    if (processor.pendingFrames >= 4) {
                        // For example, with four processed frames still unreleased downstream, a
                        // fifth input is returned as is. pendingFrames only falls when a
                        // FrameReleaseTask frees a buffer.
                        return frame;
                    }

                    // This is declared outside the try so the catch can free a buffer allocated
                    // before the failure.
                    GlTextureFrameBuffer target = null;

                    try {
                        EglBase eglBase = processor.eglBase;

                        // The shared context must be current on this thread before any GL call
                        // below.
                        eglBase.makeCurrent();

                        VideoFrame.Buffer rawBuffer = frame.getBuffer();

                        VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) rawBuffer;

                        // OES (external) and plain RGB textures need different samplers
                        boolean oes = textureBuffer.getType() == VideoFrame.TextureBuffer.Type.OES;

                        GlShader shader = processor.shaderFor(oes);

                        // A fresh RGBA target is made for each frame. It is freed only through the
                        // release callback or the catch block.
                        GlTextureFrameBuffer fbo = new GlTextureFrameBuffer(GLES20.GL_RGBA);

                        fbo.setSize(textureBuffer.getWidth(), textureBuffer.getHeight());

                        target = fbo;

                        // Drawing goes into the target's texture, and the viewport matches the
                        // source size so the quad covers every pixel.
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo.getFrameBufferId());

                        GLES20.glViewport(0, 0, textureBuffer.getWidth(), textureBuffer.getHeight());

                        shader.useProgram();

                        // Each vertex has two floats: the four corners of a full-screen strip and
                        // their texture coordinates from 0 to 1.
                        shader.setVertexAttribArray("position", 2, processor.positionBuffer);

                        shader.setVertexAttribArray("coordinate", 2, processor.coordinateBuffer);

                        Matrix transform = textureBuffer.getTransformMatrix();

                        // The source's transform is passed as a 4x4 matrix, and the vertex shader
                        // applies it to each texture coordinate.
                        GLES20.glUniformMatrix4fv(shader.getUniformLocation("textureMatrix"), 1, false, RendererCommon.convertMatrixFromAndroidGraphicsMatrix(transform), 0);

                        // the size of one pixel in texture coordinates
                        GLES20.glUniform2f(shader.getUniformLocation("pixelStep"), 1.0F / textureBuffer.getWidth(), 1.0F / textureBuffer.getHeight());

                        // This matches texture unit 0, which is activated and bound just below.
                        GLES20.glUniform1i(shader.getUniformLocation("cameraTexture"), 0);

                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

                        // OES frames are bound as external textures and others as 2D, matching the
                        // sampler the chosen shader declares.
                        GLES20.glBindTexture(oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, textureBuffer.getTextureId());

                        // Four vertices drawn as a triangle strip form two triangles that fill the
                        // viewport.
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

                        // A pending GL error throws here, which sends control to the catch and
                        // disables processing.
                        GlUtil.checkNoGLES2Error("natural camera");

                        // The draw is flushed before the texture goes to another consumer, and
                        // rebinding 0 restores the default framebuffer.
                        GLES20.glFlush();

                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        // The output is RGB with an identity transform, since drawing already
                        // applied the source matrix. Its release callback is a step-0
                        // FrameReleaseTask, which posts to this handler to free the target.
                        TextureBufferImpl processedBuffer = new TextureBufferImpl(textureBuffer.getWidth(), textureBuffer.getHeight(), VideoFrame.TextureBuffer.Type.RGB, fbo.getTextureId(), new Matrix(), processor.handler, Objects.requireNonNull(processor.yuvConverter), new FrameReleaseTask(processor, fbo, 0));

                        // The count rises only once the wrapping buffer exists, and the decrement
                        // in FrameReleaseTask balances it.
                        processor.pendingFrames = processor.pendingFrames + 1;

                        // Rotation and timestamp are copied so the processed frame replaces the
                        // input one for one.
                        VideoFrame processedFrame = new VideoFrame(processedBuffer, frame.getRotation(), frame.getTimestampNs());

                        // The processor keeps its own reference, so dropping it on the next frame
                        // leaves the caller's.
                        processedBuffer.retain();

                        processor.lastFrame = processedFrame;

                        return processedFrame;
                    } catch (Exception exception) {
                        // on any failure: free the target, stop processing and hand
                        // out the raw frame
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                        if (target != null) {
                            GlTextureFrameBuffer fbo = target;

                            fbo.release();
                        }

                        processor.failed = true;

                        // Once failed is set, every later frame is also returned raw, through the
                        // line below.
                        return frame;
                    }
                }

                return frame;

            case 1:
                Context context = (Context) first;
                Intent intent = (Intent) second;
                ServiceStarter messaging = ServiceStarter.getInstance();

                int result;
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    Log.d("FirebaseMessaging", "Starting service");
                }
                // The intent is queued before the service start, whatever the start's outcome.
                messaging.messagingEvents.offer(intent);
                Intent intentToCheck = new Intent("com.google.firebase.MESSAGING_EVENT");
                intentToCheck.setPackage(context.getPackageName());

                String serviceClassName = null;
                // The service class is resolved under the lock and cached in serviceClassName. If
                // resolution fails, it stays null and the next call tries again.
                synchronized (messaging) {
                    String cachedName = messaging.serviceClassName;
                    if (cachedName != null) {
                        serviceClassName = cachedName;
                    } else {
                        ResolveInfo resolveInfo =
                                context.getPackageManager().resolveService(intentToCheck, 0);
                        if (resolveInfo == null || resolveInfo.serviceInfo == null) {
                            Log.e(
                                    "FirebaseMessaging",
                                    "Failed to resolve target intent service, skipping classname"
                                            + " enforcement");
                        } else {
                            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                            if (context.getPackageName().equals(serviceInfo.packageName)
                                    && serviceInfo.name != null) {
                                // A relative name is completed with the package name, so package
                                // a.b and name .Svc give a.b.Svc.
                                if (serviceInfo.name.startsWith(".")) {
                                    messaging.serviceClassName =
                                            context.getPackageName() + serviceInfo.name;
                                } else {
                                    messaging.serviceClassName = serviceInfo.name;
                                }
                                serviceClassName = messaging.serviceClassName;
                            } else {
                                Log.e(
                                        "FirebaseMessaging",
                                        "Error resolving target intent service, skipping"
                                                + " classname enforcement. Resolved service was: "
                                                + serviceInfo.packageName
                                                + "/"
                                                + serviceInfo.name);
                            }
                        }
                    }
                }
                if (serviceClassName != null) {
                    if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                        Log.d(
                                "FirebaseMessaging",
                                "Restricting intent to a specific service: "
                                        + serviceClassName);
                    }
                    // Without a resolved name the intent is limited only to the app's package.
                    intentToCheck.setClassName(context.getPackageName(), serviceClassName);
                }

                try {
                    ComponentName componentName;
                    if (messaging.hasWakeLockPermission(context)) {
                        componentName = WakeLockHolder.startWakefulService(context, intentToCheck);
                    } else {
                        componentName = context.startService(intentToCheck);
                        Log.d(
                                "FirebaseMessaging",
                                "Missing wake lock permission, service start may be delayed");
                    }
                    if (componentName == null) {
                        Log.e(
                                "FirebaseMessaging",
                                "Error while delivering the message: ServiceIntent not found.");
                        // The status codes are -1 when the service started, 404 when no service
                        // matched, 401 on SecurityException and 402 on IllegalStateException.
                        result = 404;
                    } else {
                        result = -1;
                    }
                } catch (SecurityException e) {
                    Log.e("FirebaseMessaging", "Error while delivering the message to the serviceIntent", e);
                    result = 401;
                } catch (IllegalStateException e) {
                    Log.e("FirebaseMessaging", "Failed to start service while in background: " + e);
                    result = 402;
                }
                return result;

            default:
                // Any kind other than 0 and 1 expects a PipesClient and a FetchEmitTuple.
                PipesClient pipesClient = (PipesClient) first;

                // The client's result is returned unchanged.
                return pipesClient.actuallyProcess((FetchEmitTuple) second);
        }
    }
}
