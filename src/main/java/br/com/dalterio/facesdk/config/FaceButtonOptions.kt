package br.com.dalterio.facesdk.config

import android.graphics.Color
import android.util.Size
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Configuração de botão da biometria facial
 *
 * @property enabled Habilita o botão
 * @property backgroundColor Cor de fundo do botão
 * @property buttonPadding Espaçamento interno do botão
 * @property buttonSize Tamanho do botão
 * @property iconOptions Definições do ícone do botão
 * @property labelOptions Definições de texto do botão
 *
 */
class FaceButtonOptions(
    var enabled: Boolean = true,
    var backgroundColor: Int = Color.WHITE,
    var buttonPadding: Int = 0,
    @Transient var buttonSize: Size = Size(56, 56),
    var iconOptions: FaceIconOptions = FaceIconOptions(),
    var labelOptions: FaceTextOptions = FaceTextOptions()
) : Serializable {
    // android.util.Size is not Serializable, so buttonSize is written and read as its width and height.
    private fun writeObject(out: ObjectOutputStream) = out.run { defaultWriteObject(); writeInt(buttonSize.width); writeInt(buttonSize.height) }
    private fun readObject(input: ObjectInputStream) = input.run { defaultReadObject(); buttonSize = Size(readInt(), readInt()) }
}
