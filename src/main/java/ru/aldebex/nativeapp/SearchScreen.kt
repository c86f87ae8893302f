package ru.aldebex.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(token: String, onOpen: (Api.Item) -> Unit) {
    var results by remember { mutableStateOf<List<Api.Item>?>(null) }
    val scope = rememberCoroutineScope()
    val d = Prefs.density().dp
    Column(Modifier.fillMaxSize().padding(d), Arrangement.spacedBy(d)) {
        OutlinedTextField(UiState.query, { UiState.query = it }, Modifier.fillMaxWidth(), label = { Text("Запрос") }, singleLine = true)
        Button({ scope.launch { results = Api.search(token, UiState.query.trim()).getOrDefault(emptyList()) } }) { Text("Найти") }
        if (results?.isEmpty() == true) Text("Ничего не найдено", color = TextMain)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(d)) {
            items(results.orEmpty()) { VideoCard(it, onOpen) }
        }
    }
}
